/*
 * Declares insert, single and batch delete, update, delete-all, and plain or LiveData list reads
 * for PurchaseEntity records.
 */
package re.notifica.database.dao;

import androidx.lifecycle.LiveData;

import java.util.List;

import re.notifica.database.entity.PurchaseEntity;

public interface PurchaseDao {
    long insert(PurchaseEntity purchaseEntity);

    int delete(PurchaseEntity purchaseEntity);

    int deletePurchases(List<PurchaseEntity> purchaseEntities);

    int update(PurchaseEntity purchaseEntity);

    int deleteAll();

    List<PurchaseEntity> getPurchases();

    LiveData<List<PurchaseEntity>> getLivePurchases();
}
