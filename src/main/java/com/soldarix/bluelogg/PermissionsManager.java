package com.soldarix.bluelogg;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs runtime permission checks. Results go to the Handler set for each type, as a message whose
 * what is the type and whose arg1 is PERMISSION_GRANTED or PERMISSION_DENIED.
 */
public class PermissionsManager
{
 public static final int PERMISSION_GRANTED = 0;
 public static final int PERMISSION_REQUEST_RATIONALE = 1;
 public static final int PERMISSION_DENIED = -1;
 public static final int TYPE_BLUETOOTH = 2;
 public static final int TYPE_GPS = 3;
 public static final int TYPE_CAMERA = 4;
 public static final int TYPE_RECORD_AUDIO = 5;
 public static final int TYPE_READ_EXTERNAL_STORAGE = 6;

 private final Logger log = LoggerFactory.getLogger( PermissionsManager.class );
 private final ActivityResultLauncher<String[]> mRequestPermissionLauncher;
 private final AppCompatActivity mActivity;

 /**
  * From Android 12 (S) Bluetooth needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN. Below S it needs the
  * same location permissions as GPS.
  */
 private final String[] mPermissionsBluetooth;
 private final String[] mPermissionsGPS =
 {
  android.Manifest.permission.ACCESS_COARSE_LOCATION,
  android.Manifest.permission.ACCESS_FINE_LOCATION
 };
 private final String[] mPermissionsMemoryRead =
 {
  android.Manifest.permission.READ_EXTERNAL_STORAGE,
 };
 private final String[] mPermissionsAudio =
 {
  android.Manifest.permission.RECORD_AUDIO
 };
 private final String[] mPermissionsPicture =
 {
  android.Manifest.permission.CAMERA
 };
 private int mRequested; // Saves the current requested type or -1 if nothing was requested
 private Handler mHandlerBT;
 private Handler mHandlerVoice;
 private Handler mHandlerPicture;
 private Handler mHandlerGPS;

 public PermissionsManager( AppCompatActivity activity )
 {
  mRequested = -1;
  mActivity = activity;
  mPermissionsBluetooth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
          new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN} :
          new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION};
  // AndroidX requires this registration before the activity reaches STARTED, so the manager must
  // be built during activity creation.
  mRequestPermissionLauncher = mActivity.registerForActivityResult( new ActivityResultContracts.RequestMultiplePermissions(),
          map ->
          {
           ArrayList< Boolean > requirements = new ArrayList<>( );
           for ( int i = 0; i < map.values( ).size( ); i++ )
           {
            requirements.add( true );
           }
           int response = map.values( ).containsAll( requirements ) ? PERMISSION_GRANTED : PERMISSION_DENIED;
           // Lists are matched in this order. Below Android S the Bluetooth list equals the GPS
           // list, so the requested type decides whether a location result is sent as TYPE_GPS.
           if ( mRequested != TYPE_GPS && map.keySet( ).containsAll( Arrays.asList( mPermissionsBluetooth ) ) )
           {
            sendMessage( TYPE_BLUETOOTH, response );
           }
           else if ( map.keySet( ).containsAll( Arrays.asList( mPermissionsGPS ) ) )
           {
            sendMessage( TYPE_GPS, response );
           }
           else if ( map.keySet( ).containsAll( Arrays.asList( mPermissionsAudio ) ) )
           {
            sendMessage( TYPE_RECORD_AUDIO, response );
           }
           else if ( map.keySet( ).containsAll( Arrays.asList( mPermissionsPicture ) ) )
           {
            sendMessage( TYPE_CAMERA, response );
           }
           else if ( map.keySet( ).containsAll( Arrays.asList( mPermissionsMemoryRead ) ) )
           {
            // sendMessage has no branch for this type, so no handler receives the result.
            sendMessage( TYPE_READ_EXTERNAL_STORAGE, response );
           }
          } );
 }

 public void setHandlerBT( Handler handler )
 {
  mHandlerBT = handler;
 }

 public void setHandlerVoice( Handler handler )
 {
  mHandlerVoice = handler;
 }

 public void setHandlerPicture( Handler handler )
 {
  mHandlerPicture = handler;
 }

 public void setHandlerGPS( Handler handler )
 {
  mHandlerGPS = handler;
 }

 public Handler getHandlerBT( ) { return mHandlerBT; }

 /**
  * Sends a message according to the type of permission request
  *
  * @param request Type of request to send the message to
  * @param result  Result message
  */
 private void sendMessage( int request, int result )
 {
  // Each type goes only to its own handler. A result for a type with no handler set is dropped.
  if ( ( request == TYPE_BLUETOOTH ) && ( mHandlerBT != null ) )
  {
   mHandlerBT.obtainMessage( request, result, 0 ).sendToTarget( );
  }
  if ( ( request == TYPE_RECORD_AUDIO ) && ( mHandlerVoice != null ) )
  {
   mHandlerVoice.obtainMessage( request, result, 0 ).sendToTarget( );
  }
  if ( ( request == TYPE_CAMERA ) && ( mHandlerPicture != null ) )
  {
   mHandlerPicture.obtainMessage( request, result, 0 ).sendToTarget( );
  }
  if ( ( request == TYPE_GPS ) && ( mHandlerGPS != null ) )
  {
   mHandlerGPS.obtainMessage( request, result, 0 ).sendToTarget( );
  }
 }

 /**
  * Helper method to send the appropriate message according the current
  * permission
  *
  * @param type       The type of requested permission
  * @param permission Descriptive name of the requested permission
  * @param url        URL shown to the user with information on the permission
  * @param checkList  The list of individual permissions to be requested by the
  *                   operating system
  */
 private void doCheck( int type, String permission, String url, String[] checkList )
 {
  log.info( "Checking {} (type={}) permission...", permission, type );
  // Order matters. Already granted sends an immediate message, a rationale case only shows the
  // dialog, and otherwise the system request is launched.
  if ( check( checkList ) )
  {
   log.info( "{} (type={}) permission: GRANTED", permission, type );
   sendMessage( type, PERMISSION_GRANTED );
  }
  else if ( shouldShowRequest( checkList ) )
  {
   log.info( "{} (type={}) permission: REQUEST RATIONALE", permission, type );
   // No handler message is sent on this path, so a caller waiting for a result gets none from this
   // check.
   uiAskUserPermissionDlg( permission, url );
  }
  else
  {
   log.info( "{} (type={}) permission: DENIED", permission, type );
   mRequested = type;
   // The result arrives later, asynchronously, in the callback registered in the constructor.
   mRequestPermissionLauncher.launch( checkList ); // Requesting permissions
  }
 }

 /**
  * Checks <b>BLUETOOTH</b> permission and notifies if required.
  * The notification <b>PERMISSION_GRANTED</b> will be sent through the attached
  * Bluetooth handler message according to the phone operating system.
  *
  * @see PermissionsManager#setHandlerBT(Handler handler)
  */
 public void checkBluetoothPermission( )
 {
  // The name shown to the user matches the permission set used on this Android version.
  String permission = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) ?
          mActivity.getString( R.string.nearby_devices ) :
          mActivity.getString( R.string.location );
  String url = "https://developer.android.com/guide/topics/connectivity/bluetooth/permissions";
  doCheck( TYPE_BLUETOOTH, permission, url, mPermissionsBluetooth );
 }

 /**
  * Checks <b>GPS</b> permission and notifies if required.
  * The notification <b>PERMISSION_GRANTED</b> will be sent through the attached GPS hander message.
  *
  * @see PermissionsManager#setHandlerGPS(Handler handler)
  */
 public void checkGPSPermission( )
 {
  doCheck( TYPE_GPS, mActivity.getString( R.string.location ), "", mPermissionsGPS );
 }

 /**
  * Checks <b>CAMERA</b> permission and notifies if required.
  * The notification PERMISSION_GRANTED will be sent through the attached handler message.
  *
  * @see PermissionsManager#setHandlerPicture(Handler handler)
  */
 public void checkCameraPermission( )
 {
  doCheck( TYPE_CAMERA, mActivity.getString( R.string.camera ), "", mPermissionsPicture );
 }

 /**
  * Check <b>MICROPHONE</b> permission and notifies if required.
  * The notification PERMISSION_GRANTED will be sent through the attached Microphone message.
  *
  * @see PermissionsManager#setHandlerVoice(Handler handler)
  */
 public void checkAudioPermission( )
 {
  doCheck( TYPE_RECORD_AUDIO, mActivity.getString( R.string.microphone ), "", mPermissionsAudio );
 }

 /**
  * Check <b>STORAGE</b> permission and requests it if required.
  * No handler message is sent for this type of permission.
  */
 public void checkReadExternalStoragePermission( )
 {
  doCheck( TYPE_READ_EXTERNAL_STORAGE, "Read External Storage", "", mPermissionsMemoryRead );
 }

 /**
  * Checks if the Bluetooth permission is already granted or not
  *
  * @return True if the bluetooth permission has been granted, false otherwise
  */
 public boolean isBluetoothGranted( )
 {
  return ( check( mPermissionsBluetooth ) );
 }

 /**
  * Returns whether the app has been granted all given permissions. If <b>all</b>  permissions are
  * provided the method only returns {@code true} if <b>all</b> of them are granted
  *
  * @param permissions One or more permission names
  * @return {@code True} only if all permissions are granted to the application.
  * @see android.Manifest.permission
  */
 private boolean check( String... permissions )
 {
  // Needs at least one permission. An empty array reaches copyOfRange(permissions, 1, 0), which
  // throws IllegalArgumentException.
  if ( permissions.length == 1 )
  {
   return ( ContextCompat.checkSelfPermission( mActivity, permissions[ 0 ] ) == PackageManager.PERMISSION_GRANTED );
  }
  // Recurses on the rest of the array first. Because of the short-circuit, permissions[0] is
  // checked only when all later ones are granted.
  return ( check( Arrays.copyOfRange( permissions, 1, permissions.length ) ) &&
          ( ContextCompat.checkSelfPermission( mActivity, permissions[ 0 ] ) == PackageManager.PERMISSION_GRANTED ) );
 }

 /**
  * Checks if we should show a permissions request or not. If <b>all</b> permissions are
  * provided the method only returns {@code true} if <b>all</b> of them are true.
  *
  * @param permissions One or more permission names
  * @return {@code True} only if a rationale should be shown for all permissions.
  * @see android.Manifest.permission
  */
 private boolean shouldShowRequest( String... permissions )
 {
  // Needs at least one permission, as in check; an empty array throws in copyOfRange.
  if ( permissions.length == 1 )
  {
   return ( ActivityCompat.shouldShowRequestPermissionRationale( mActivity, permissions[ 0 ] ) );
  }
  return ( ( shouldShowRequest( Arrays.copyOfRange( permissions, 1, permissions.length ) ) ) &&
          ( ActivityCompat.shouldShowRequestPermissionRationale( mActivity, permissions[ 0 ] ) ) );
 }

 /**
  * Shows a modal dialog box asking user to accept the requested permission.
  *
  * @param permission    Descriptive name of the permission to be asked
  * @param permissionUrl The URL to the detailed meaning of the permission
  */
 private void uiAskUserPermissionDlg( String permission, String permissionUrl )
 {
  if ( mActivity == null )
  {
   return;
  }

  log.info( "Asking user permission rational dialog..." );
  Dialog dlg = new Dialog( mActivity );
  dlg.requestWindowFeature( Window.FEATURE_NO_TITLE );
  dlg.setContentView( R.layout.dialog_request_permission );
  if ( dlg.getWindow( ) != null )
  {
   dlg.getWindow( ).setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
  }

  TextView dlgTitle = dlg.findViewById( R.id.dlg_title );
  dlgTitle.setText( R.string.permission_required );

  ( ( ImageView ) dlg.findViewById( R.id.dlg_icon ) ).setImageResource( R.drawable.ic_warning );
  ( ( TextView ) dlg.findViewById( R.id.ui_txw_message ) ).setText(
          mActivity.getString( R.string.general_permission_required_var, permission, permissionUrl ) );
  // Dismisses the dialog before opening the system settings screen.
  dlg.findViewById( R.id.btn_open ).setOnClickListener( v ->
  {
   dlg.dismiss( );
   log.info( "User opened App settings system screen!" );
   uiAppSettingsDlg( );
  } );
  ( ( Button ) dlg.findViewById( R.id.btn_exit ) ).setText( R.string.close );
  dlg.findViewById( R.id.btn_exit ).setOnClickListener( v ->
  {
   log.info( "User closed the dialog!" );
   dlg.dismiss( );
  } );
  dlg.findViewById( R.id.btn_close_dlg ).setOnClickListener( view ->
  {
   log.info( "User closed the dialog!" );
   dlg.dismiss( );
  } );
  // The dialog cannot be cancelled by back or outside touch, so the user must press one of its
  // buttons.
  dlg.setCanceledOnTouchOutside( false );
  dlg.setCancelable( false );
  // Showing a dialog on a finishing activity fails with a window token error, so that case is
  // skipped.
  if ( !mActivity.isFinishing( ) && !dlg.isShowing( ) ) { dlg.show( ); }
 }

 /**
  * Opens the Android system screen of settings for the main application.
  * The flag <it>FLAG_ACTIVITY_NEW_TASK</it> is added to the intent.
  */
 private void uiAppSettingsDlg( )
 {
  if ( mActivity != null && !mActivity.isFinishing( ) )
  {
   Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
   // Opens the settings screen in its own task.
   intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
   // A "package" URI with this app's package name selects this app's details screen.
   intent.setData( Uri.fromParts( "package", mActivity.getPackageName( ), null ) );
   mActivity.startActivity( intent );
  }
 }
}
