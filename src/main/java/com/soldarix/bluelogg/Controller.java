/*
 * Abstract contract for the controller behind a device screen. It covers sending Message objects
 * and handling replies by message type, reacting to state changes and permission results, building
 * the overlay buttons, menu and toolbar by model id, applying date and time formats, and keeping
 * an auto-connect flag.
 */
package com.soldarix.bluelogg;

import android.view.Menu;
import android.widget.LinearLayout;

import com.soldarix.modbus.Message;

public abstract class Controller
{
 /**
  * Resource id of the overlay view, exposed as a constant for code outside this class.
  */
 public static final int OVERLAY_ID = R.id.overlay;

    public abstract void sendMessage(Message msg);
    public abstract void processResponse(int msgType, String rply);
    public abstract void stateChanged(int state);
    public abstract Message statusMessage();
    public abstract void permissionCallback(int requestCode);
    public abstract void createControlButtons(LinearLayout overlay);
    public abstract void setMenuItemOptions(Menu menu, int idByModel);
    public abstract void setToolBarId(int idByModel);
    public abstract void createSwipe();
    public abstract void setDateTimeFormat(int dateFormat, int timeFormat);
    public abstract void readGeneralConfig();
    public abstract void onClose();
    public abstract boolean getAutoConn();
    public abstract void setAutoConn(boolean autoConn);
}
