/*
 * Listens for the connection lifecycle broadcasts that the socket services send, using the action
 * names declared here. Only the open action does anything: it launches PcTransportActivity. The
 * created, received, sent, idle and closed actions are matched but left empty.
 */
package com.mivovik.handmachine.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivovik.handmachine.activity.PcTransportActivity;

public  class PCRiciever extends BroadcastReceiver {
    public static final String PC_ONRECIEVER_ACTION = "com.mivovik.handmachine.PC_ONRECIEVER";
    public static final String PC_ONSENT_ACTION = "com.mivovik.handmachine.PC_SENT";
    public static final String PC_ONCREADTED_ACTION = "com.mivovik.handmachine.PC_ONCREADTED";
    public static final String PC_ONOPEN_ACTION = "com.mivovik.handmachine.PC_ONOPEN";
    public static final String PC_ONIDLE_ACTION = "com.mivovik.handmachine.PC_ONIDLE";
    public static final String PC_ONCLOSED_ACTION = "com.mivovik.handmachine.PC_ONCLOSED";
    /**
     * Extra key under which the services attach the received MsgReciver to the
     * PC_ONRECIEVER_ACTION broadcast.
     */
    public static final String EXTRA_RECIEVER_DATA = "com.mivovik.handmachine.EXTRA_RECIEVER_DATA";

    public static final String TYPE_MSG = "msg";


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(PC_ONCREADTED_ACTION)) {

        } else if (action.equals(PC_ONOPEN_ACTION)) {
            Intent i = new Intent(context, PcTransportActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // NEW_TASK or Android throws.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (action.equals(PC_ONRECIEVER_ACTION)) {
        } else if (action.equals(PC_ONSENT_ACTION)) {
        } else if (action.equals(PC_ONIDLE_ACTION)) {
        } else if (action.equals(PC_ONCLOSED_ACTION)) {
        }


    }

}
