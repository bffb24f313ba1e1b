/*
 * Keeps the screen awake and shows USB transfer activity with a PC while the transfer runs.
 * Broadcasts from the transfer side reach the receiver registered in initReciver. It sets
 * isTransport and posts numbered messages to mHandler, which animates the two arrow indicators and
 * updates the status text through showTips. Messages 1 and 2 are the alternating animation frames,
 * 3 resets the screen to idle, and 4 carries the received MsgReciver for the status line. onCreate
 * takes the wake lock and registers the receiver, onDestroy releases both, and a PC_ONCLOSED
 * broadcast finishes the screen.
 */
package com.mivovik.handmachine.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.protocol.MsgReciver;

/**
 * PC数据传输界面：管理传输进度，传输状态提示
 */
public class PcTransportActivity extends BaseActivity
{
    /**
     * Each direction has two frames; showing them in turn every ANIMATION_TIME milliseconds makes
     * the arrows appear to move.
     */
    private final String   PC_2_DEV_1      = "->->->->->";    //PC→手持机
    private final String   PC_2_DEV_2      = ">->->->->-";
    private final String   DEV_2_PC_1      = "<-<-<-<-<-";    //手持机→PC
    private final String   DEV_2_PC_2      = "-<-<-<-<-<";
    private final String   NO_DATA         = "----------";    //无传输数据
    /**
     * Delay in milliseconds between frames, so one full two-frame cycle takes 400 ms.
     */
    private final int      ANIMATION_TIME  = 200;
    private TextView       transportIndicator_P2D, transportIndicator_D2P, transportState;

    /**
     * True while the arrow animation runs. The receiver and the handler both run on the main
     * thread, so only that thread reads or writes it.
     */
    private boolean        isTransport     = false;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        setStatusBarCompat();
        initReciver();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard backlight on, and ACQUIRE_CAUSES_WAKEUP
        // turns the screen on when the lock is acquired, so the display stays lit until onDestroy
        // releases it.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PcTransportActivity");
        wakeLock.acquire();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering pairs with the registration made in onCreate. Removing all pending handler
        // messages stops the animation loop from posting to the views of a destroyed activity.
        unregisterReceiver(receiver);
        mHandler.removeCallbacksAndMessages(null);
        if (wakeLock != null) wakeLock.release();
    }

    /**
     * The back key does nothing here, so pressing back cannot leave a transfer; the screen closes
     * when PC_ONCLOSED arrives.
     */
    @Override
    public void onBackPressed()
    {}

    /**
     * 初始化
     */
    private void initView()
    {
        getToolbarTitle().setText(R.string.activity_title_pc);
        transportIndicator_P2D = (TextView) findViewById(R.id.transport_indicator_p2d);
        transportIndicator_D2P = (TextView) findViewById(R.id.transport_indicator_d2p);
        transportState = (TextView) findViewById(R.id.pc_transport_state);
        // The screen starts with the idle text until the first received command names what is
        // being transferred.
        transportState.setText(getString(R.string.pc_transport_nothing));
    }

    /**
     * 注册广播
     */
    private void initReciver()
    {
        IntentFilter mFilter = new IntentFilter();
        // onReceive compares against these same four literals, so an action added here also needs
        // its own branch there.
        mFilter.addAction("com.mivovik.handmachine.PC_ONRECIEVER");
        mFilter.addAction("com.mivovik.handmachine.PC_SENT");
        mFilter.addAction("com.mivovik.handmachine.PC_ONIDLE");
        mFilter.addAction("com.mivovik.handmachine.PC_ONCLOSED");
        registerReceiver(receiver, mFilter);
    }

    /**
     * 显示提示语
     */
    private void showTips(MsgReciver data)
    {
        // Each known download command gets its own status string.
        if (data.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC)
        {
            transportState.setText(getString(R.string.pc_transport_pulice));
        }
        else if (data.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_DATE)
        {
            transportState.setText(getString(R.string.pc_transport_date));
        }
        else if (data.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE)
        {
            transportState.setText(getString(R.string.pc_transport_roomcode));
        }
        else if (data.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_LIFT_NUM)
        {
            transportState.setText(getString(R.string.pc_transport_lift_num));
        }
        else if (data.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_LIFT_NAME)
        {
            transportState.setText(getString(R.string.pc_transport_lift_name));
        }
        else if (data.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_OPEN_RIGHT)
        {
            transportState.setText(getString(R.string.pc_transport_openright));
        }
        else if ((data.cmd & 0xF0) == 0x80)
        {
            transportState.setText(getString(R.string.pc_transport_roomrecord));
        }
        else
        {
            transportState.setText(getString(R.string.pc_transport_unknow));
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_pc_transport;
    }

    /**
     * 检测传输状态，改变提示界面
     */
    private Handler mHandler = new Handler()
                             {
                                 @Override
                                 public void handleMessage(Message msg)
                                 {
                                     super.handleMessage(msg);

                                     switch (msg.what)
                                     {
                                         case 1:
                                             // When idle has set the flag to false, a frame that
                                             // still fires draws nothing and schedules nothing,
                                             // which ends the loop.
                                             if (isTransport)
                                             {
                                                 transportIndicator_P2D.setText(PC_2_DEV_1);
                                                 transportIndicator_D2P.setText(DEV_2_PC_1);
                                                 // Each frame schedules the other. Idle removes the
                                                 // queued frame, so a new transfer starts one loop.
                                                 mHandler.sendEmptyMessageDelayed(2, ANIMATION_TIME);
                                             }
                                             break;
                                         case 2:
                                             if (isTransport)
                                             {
                                                 transportIndicator_P2D.setText(PC_2_DEV_2);
                                                 transportIndicator_D2P.setText(DEV_2_PC_2);
                                                 mHandler.sendEmptyMessageDelayed(1, ANIMATION_TIME);
                                             }
                                             break;
                                         case 3:     //空闲
                                             transportIndicator_P2D.setText(NO_DATA);
                                             transportIndicator_D2P.setText(NO_DATA);
                                             transportState.setText(getString(R.string.pc_transport_nothing));
                                         // Case 3 has no break and falls through to case 4.
                                         // Message 3 is always sent empty, so msg.obj is null
                                         // there and the status stays at the idle text.
                                         case 4:
                                             // Message 4 carries the MsgReciver from a
                                             // PC_ONRECIEVER broadcast; a missing extra arrives as
                                             // null and is skipped.
                                             MsgReciver data = (MsgReciver) msg.obj;
                                             if (data != null)
                                             {
                                                 showTips(data);
                                             }
                                             break;
                                     }
                                 }
                             };

    /**
     * 接受广播
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
                                       {

                                           @Override
                                           public void onReceive(Context context, Intent intent)
                                           {
                                               String action = intent.getAction();
                                               if (action.equals("com.mivovik.handmachine.PC_ONRECIEVER"))
                                               {
                                                   // Only the first receive or send event after idle
                                                   // posts frame 1, so one animation loop runs instead
                                                   // of one loop per broadcast.
                                                   if (!isTransport)
                                                   {
                                                       isTransport = true;
                                                       mHandler.sendEmptyMessage(1);
                                                   }

                                                   // 上位机发送数据
                                                   MsgReciver data = (MsgReciver) intent.getSerializableExtra("com.mivovik.handmachine.EXTRA_RECIEVER_DATA");
                                                   // This message is posted for every received
                                                   // broadcast, so the status line follows the latest
                                                   // command even while the animation is already
                                                   // running.
                                                   Message msg = new Message();
                                                   msg.what = 4;
                                                   msg.obj = data;
                                                   mHandler.sendMessage(msg);
                                               }
                                               else if (action.equals("com.mivovik.handmachine.PC_SENT"))
                                               {
                                                   // PC_SENT only starts the animation; it carries no
                                                   // data for the status line.
                                                   if (!isTransport)
                                                   {
                                                       isTransport = true;
                                                       mHandler.sendEmptyMessage(1);
                                                   }
                                               }
                                               else if (action.equals("com.mivovik.handmachine.PC_ONIDLE"))
                                               {
                                                   // Idle is acted on only during a transfer. It clears
                                                   // the flag, drops the queued frames 1 and 2, and
                                                   // posts 3 to reset the indicators and the text.
                                                   if (isTransport)
                                                   {
                                                       isTransport = false;
                                                       mHandler.removeMessages(1);
                                                       mHandler.removeMessages(2);
                                                       mHandler.sendEmptyMessage(3);
                                                   }
                                               }
                                               else if (action.equals("com.mivovik.handmachine.PC_ONCLOSED"))
                                               {
                                                   // Finishing leads to onDestroy, which releases the
                                                   // wake lock and unregisters this receiver.
                                                   finish();
                                               }
                                           }
                                       };

}
