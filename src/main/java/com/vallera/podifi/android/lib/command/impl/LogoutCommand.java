/*
 * Logs the stored consumer out by first running the supplied sync command on the same thread and
 * only then wiping local data. With no stored consumer, it sends SUCCESS and returns true without
 * syncing. If the sync returns false or null, nothing is cleared, FAILED is sent and false is
 * returned.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.sdk.message.LogoutConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;

public class LogoutCommand extends BaseCommand<LogoutConsumerMessage, Boolean>
{
    private final SyncWithServerCommand syncCommand;

    private static final String TAG = LogoutCommand.class.getSimpleName();

    public LogoutCommand(SyncWithServerCommand syncCommand, DatabaseHandler dbHandler)
    {
        super( dbHandler, false );
        this.syncCommand = syncCommand;
    }

    @Override
    public Boolean onCall() throws Exception
    {
        Boolean commResponse = true;
        Consumer localConsumer = dbHandler.getConsumer();
        if ( localConsumer == null )
        {
            Log.d( TAG, "user is null, so no logout needed" );
            sendMessage( new LogoutConsumerMessage( LogoutConsumerMessage.Type.SUCCESS ) );
        }//user is null
        else //proceed to logout
        {
            Log.d( TAG, "Logging out user / waiting for sync" );
            // The sync runs synchronously, so logout blocks until it finishes. An exception from
            // the sync is not caught here and leaves onCall. A null result counts as a failed
            // sync.
            Boolean syncResponse = syncCommand.call();
            if ( syncResponse == null )
            {
                syncResponse = false;
            }

            Log.d( TAG, "Sync response:" + syncResponse );
            if ( syncResponse )
            {
                // Local data is cleared only after a successful sync. The result of clearAll is
                // only logged, so SUCCESS is sent even if clearing fails.
                clearData();
                commResponse = true;
                sendMessage( new LogoutConsumerMessage( LogoutConsumerMessage.Type.SUCCESS ) );
            }//success
            else
            {
                commResponse = false;
                sendMessage( new LogoutConsumerMessage( LogoutConsumerMessage.Type.FAILED ) );
            }
        }

        return commResponse;
    }//onCall

    private void clearData()
    {
        final boolean success = dbHandler.clearAll();
        Log.d( TAG, "Clear all success:" + success );
    }//clearData

    @Override
    protected void onFailure()
    {
        // Sends the same FAILED message as a failed sync in onCall.
        sendMessage( new LogoutConsumerMessage( LogoutConsumerMessage.Type.FAILED ) );
    }//onFailure
}
