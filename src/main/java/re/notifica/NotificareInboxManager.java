/*
 * Stores inbox items in the local database and marks them opened. Each write is queued on one
 * background thread, so writes run one at a time in call order. addItem copies the item's fields
 * into a new entity; markItemLocal scans the stored items for a matching ID.
 */
package re.notifica;

import android.content.Context;

import org.json.JSONException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import re.notifica.database.NotificareDatabase;
import re.notifica.database.dao.InboxItemDao;
import re.notifica.database.entity.InboxItemEntity;
import re.notifica.model.NotificareInboxItem;
import re.notifica.util.Log;

/**
 * The device's inbox, kept in the local database. Database work runs in the background.
 */
public class NotificareInboxManager {

    private static final String TAG = NotificareInboxManager.class.getSimpleName();

    private final Context mContext;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public NotificareInboxManager(Context context) {
        mContext = context;
    }

    private InboxItemDao getDao() {
        return NotificareDatabase.getInstance(mContext).inboxItemDao();
    }

    public void addItem(final NotificareInboxItem item) {
        // An item without an ID is ignored before any work is queued.
        if (item.getItemId() == null) {
            return;
        }
        mExecutor.execute(() -> {
            try {
                InboxItemEntity entity = new InboxItemEntity();
                entity.setId(item.getItemId());
                // Without a notification, the entity keeps no notification ID or JSON.
                if (item.getNotification() != null) {
                    entity.setItemId(item.getNotification().getNotificationId());
                    entity.setNotificationJSON(item.getNotification().toJSONObject());
                }
                entity.setStatus(item.getStatus());
                entity.setTimestamp(item.getTimestamp());
                entity.setExpires(item.getExpires());
                entity.setVisible(item.getVisible());
                getDao().insert(entity);
            } catch (JSONException e) {
                // A notification that cannot be turned into JSON loses the whole item, which is
                // only logged.
                Log.e(TAG, "Could not store inbox item", e);
            }
        });
    }

    /**
     * Marks the item as opened in the local inbox.
     */
    public void markItemLocal(final String inboxItemId) {
        mExecutor.execute(() -> {
            // Loads every stored item and compares IDs in memory, so the cost grows with the inbox
            // size; an unknown ID changes nothing.
            for (InboxItemEntity entity : getDao().getInboxItems()) {
                if (entity.getId().equals(inboxItemId)) {
                    entity.setStatus(true);
                    getDao().update(entity);
                }
            }
        });
    }
}
