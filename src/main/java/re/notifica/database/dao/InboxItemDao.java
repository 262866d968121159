/*
 * Declares the operations on the inbox table, which InboxItemDao_Impl implements.
 */
package re.notifica.database.dao;

import androidx.lifecycle.LiveData;

import java.util.List;

import re.notifica.database.entity.InboxItemEntity;

/**
 * Data access for stored inbox items, keyed by inbox item id. Counts returned are affected rows,
 * and insert returns the row id.
 */
public interface InboxItemDao {
    long insert(InboxItemEntity inboxItemEntity);

    /**
     * Returns 0 when no row has the entity's id.
     */
    int update(InboxItemEntity inboxItemEntity);

    int delete(InboxItemEntity inboxItemEntity);

    int deleteAll();

    List<InboxItemEntity> getInboxItems();

    /**
     * Same rows as getInboxItems, delivered again after each change to the inbox table.
     */
    LiveData<List<InboxItemEntity>> getLiveInboxItems();
}
