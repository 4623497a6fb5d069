package com.sincetimes.billing.midp;

import com.brabetix.billing.midp.MasUrl;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the operator billing SDK's launch-counted trial, which cannot be had here. It
 * counts launches in a record store of its own and allows them while the count is within
 * MasUrl.MAS_EXPIRATION_LAUNCHES. Past that the SDK would ask for payment; this stand-in makes no
 * network call and always answers unpaid, so the check fails. A store error also fails it.
 */
public class TrialOnLaunches
{
    static final String STORE_NAME = "MasTrialLaunches";

    public static boolean checkOnLaunchesBilling( MIDlet midlet )
    {
        int launches;
        try
        {
            // Record 1 holds the launch count as four big-endian bytes.
            RecordStore store = RecordStore.openRecordStore( STORE_NAME, true );
            byte[] count = new byte[4];
            if( store.getNumRecords() > 0 )
            {
                count = store.getRecord( 1 );
            }
            launches = ( ( count[0] & 255 ) << 24 | ( count[1] & 255 ) << 16 | ( count[2] & 255 ) << 8 | ( count[3] & 255 ) ) + 1;
            count = new byte[] { (byte) ( launches >> 24 ), (byte) ( launches >> 16 ), (byte) ( launches >> 8 ), (byte) launches };
            if( store.getNumRecords() > 0 )
            {
                store.setRecord( 1, count, 0, count.length );
            }
            else
            {
                store.addRecord( count, 0, count.length );
            }
            store.closeRecordStore();
        }
        catch( Exception e )
        {
            return false;
        }
        return launches <= MasUrl.MAS_EXPIRATION_LAUNCHES;
    }
}
