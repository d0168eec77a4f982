/*
 * Declares Activity-style callbacks with no behavior of their own, covering lifecycle, input
 * dispatch, menus, dialogs, window events and saved state, plus accessors such as getResources,
 * getClassLoader and getLayoutInflater. Names and signatures follow android.app.Activity methods,
 * so an implementing object can receive the same calls an Activity would get. The interface holds
 * no state and fixes no call order. Many methods come in overload pairs where the second form adds
 * a Configuration, a Bundle, a type int or an Object argument.
 */
package pluginactivity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public interface ActivityCallbacks {
    /**
     * As on Activity, each boolean dispatch or handler result reports whether the event was
     * consumed.
     */
    boolean dispatchGenericMotionEvent(MotionEvent motionEvent);

    boolean onSearchRequested();

    void onAttachedToWindow();

    boolean onNavigateUpFromChild(Activity child);

    void onBackPressed();

    void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo);

    boolean dispatchTouchEvent(MotionEvent motionEvent);

    void onContextMenuClosed(Menu menu);

    void onProvideAssistData(Bundle data);

    /**
     * Only the layout-resource form is declared; no View-based setContentView overload exists
     * here.
     */
    void setContentView(int layoutResId);

    void onChildTitleChanged(Activity child, CharSequence title);

    boolean dispatchKeyEvent(KeyEvent keyEvent);

    void onActionModeFinished(ActionMode actionMode);

    boolean onContextItemSelected(MenuItem menuItem);

    void onContentChanged();

    void onActionModeStarted(ActionMode actionMode);

    void onOptionsMenuClosed(Menu menu);

    void onBackgroundVisibleBehindChanged(boolean visible);

    void onDestroy();

    /**
     * getClassLoader and getResources are accessors rather than callbacks, returning whatever
     * loader and resources the implementer chooses.
     */
    ClassLoader getClassLoader();

    boolean onCreateThumbnail(Bitmap bitmap, Canvas canvas);

    boolean onMenuItemSelected(int featureId, MenuItem menuItem);

    boolean onKeyDown(int keyCode, KeyEvent keyEvent);

    Resources getResources();

    void onDetachedFromWindow();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean dispatchTrackballEvent(MotionEvent motionEvent);

    /**
     * The state argument is typed Object rather than a platform class, so this signature places no
     * limit on what is passed.
     */
    void onPictureInPictureUiStateChanged(Object state);

    void onEnterAnimationComplete();

    void finish();

    boolean onPreparePanel(int featureId, View view, Menu menu);

    ActionMode onWindowStartingActionMode(ActionMode.Callback callback);

    /**
     * Adds the action-mode type int to the single-argument form above.
     */
    ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type);

    void onNewIntent(Intent intent);

    boolean onKeyLongPress(int keyCode, KeyEvent keyEvent);

    void onTitleChanged(CharSequence title, int color);

    void onLocalVoiceInteractionStarted();

    CharSequence onCreateDescription();

    ComponentName getCallingActivity();

    boolean onCreateOptionsMenu(Menu menu);

    Uri onProvideReferrer();

    void onLocalVoiceInteractionStopped();

    boolean onNavigateUp();

    void onMultiWindowModeChanged(boolean isInMultiWindowMode);

    void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig);

    boolean onCreatePanelMenu(int featureId, Menu menu);

    boolean onGenericMotionEvent(MotionEvent motionEvent);

    boolean onPictureInPictureRequested();

    LayoutInflater getLayoutInflater();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onKeyShortcut(int keyCode, KeyEvent keyEvent);

    void onAttachFragment(Fragment fragment);

    boolean onOptionsItemSelected(MenuItem menuItem);

    View onCreateView(View parent, String name, Context context, AttributeSet attrs);

    View onCreateView(String name, Context context, AttributeSet attrs);

    void onLowMemory();

    View findViewById(int id);

    void onCreate(Bundle savedInstanceState);

    /**
     * persistentState is typed Object, unlike the Bundle in the one-argument overload.
     */
    void onCreate(Bundle savedInstanceState, Object persistentState);

    void onPause();

    void onPanelClosed(int featureId, Menu menu);

    boolean onPrepareOptionsMenu(Menu menu);

    void onConfigurationChanged(Configuration newConfig);

    boolean onTouchEvent(MotionEvent motionEvent);

    void onPostResume();

    void onRestart();

    void onPictureInPictureModeChanged(boolean isInPictureInPictureMode);

    void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig);

    void onResume();

    void onActivityReenter(int resultCode, Intent data);

    void onStart();

    boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent);

    void onStateNotSaved();

    void onPostCreate(Bundle savedInstanceState);

    /**
     * Same Bundle-plus-Object pairing as the two onCreate overloads.
     */
    void onPostCreate(Bundle savedInstanceState, Object persistentState);

    void onTopResumedActivityChanged(boolean isTopResumedActivity);

    boolean onKeyUp(int keyCode, KeyEvent keyEvent);

    boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent keyEvent);

    boolean onMenuOpened(int featureId, Menu menu);

    /**
     * A query rather than a callback, the counterpart of finish above.
     */
    boolean isFinishing();

    void onStop();

    /**
     * outContent is also typed Object, like the other persistent-state and picture-in-picture
     * arguments in this interface.
     */
    void onProvideAssistContent(Object outContent);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onRestoreInstanceState(Bundle savedInstanceState, Object persistentState);

    /**
     * The retained instance is returned as a plain Object with no type constraint.
     */
    Object onRetainNonConfigurationInstance();

    Dialog onCreateDialog(int id);

    Dialog onCreateDialog(int id, Bundle args);

    void onUserInteraction();

    void onWindowAttributesChanged(WindowManager.LayoutParams params);

    void onUserLeaveHint();

    /**
     * The first flag distinguishes the first application of the theme from later ones, following
     * the Activity method of the same name.
     */
    void onApplyThemeResource(Resources.Theme theme, int resid, boolean first);

    void onWindowFocusChanged(boolean hasFocus);

    void onVisibleBehindCanceled();

    void onPrepareDialog(int id, Dialog dialog);

    /**
     * Adds a Bundle of arguments to the two-argument form, matching the onCreateDialog pair.
     */
    void onPrepareDialog(int id, Dialog dialog, Bundle args);

    boolean onTrackballEvent(MotionEvent motionEvent);

    void recreate();

    boolean dispatchKeyShortcutEvent(KeyEvent keyEvent);

    void onSaveInstanceState(Bundle outState);

    /**
     * outPersistentState is typed Object, unlike the Bundle argument of the one-argument form.
     */
    void onSaveInstanceState(Bundle outState, Object outPersistentState);
}
