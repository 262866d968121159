/*
 * Declares the operations on stored passes: insert, update and delete of one entity, clearing the
 * table, and reading all rows either once as a list or as observable LiveData.
 */
package re.notifica.database.dao;

import androidx.lifecycle.LiveData;

import java.util.List;

import re.notifica.database.entity.PassEntity;

/**
 * Data access for stored passes, keyed by serial number. Counts returned are affected rows, and
 * insert returns the row id.
 */
public interface PassDao {
    long insert(PassEntity passEntity);

    int delete(PassEntity passEntity);

    int update(PassEntity passEntity);

    int deleteAll();

    List<PassEntity> getPasses();

    LiveData<List<PassEntity>> getLivePasses();
}
