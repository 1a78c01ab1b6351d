/*
 * Hosts a content view in a full-screen FrameLayout shown by a CallbackPopupWindow, and implements
 * DialogInterface so callers can cancel or dismiss it like a dialog. The constructor reads the
 * screen and status bar sizes and builds the popup window at once, with this container as its
 * content. setContent then swaps in the view to show, and showAtLocation or showAsDropDown put it
 * on screen. Attach and detach of the container are forwarded to an OnWindowListener. Most calls
 * into the popup window catch and log exceptions rather than throwing.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

import java.lang.reflect.Method;

public class PopupContainer extends FrameLayout implements DialogInterface {
    private static final String TAG = PopupContainer.class.getSimpleName();

    /**
     * Read once at construction and used only to size the popup window.
     */
    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;

    public CallbackPopupWindow popupWindow;
    public View contentView;
    public Context context;

    private OnWindowListener listener;

    public PopupContainer(Context context) {
        super(context);
        initSize(context);
    }

    private void initSize(Context context) {
        this.context = context;
        screenWidth = AndroidUtils.getScreenWidth(context);
        screenHeight = AndroidUtils.getScreenHeight(context);
        statusBarHeight = AndroidUtils.getStatusBarHeight(context);
        // Must come after the size fields are set, since createPopupWindow reads them for the
        // window height.
        popupWindow = createPopupWindow(this.context);
    }

    /**
     * Removes the dismiss callback, so closing the window then runs no callback code.
     */
    public void clearListener(){
        if(popupWindow!=null){
            popupWindow.setDismissCallback(null);
        }
    }

    /**
     * Removes any earlier child first, so the container holds at most one content view; returns
     * this for chaining.
     */
    public final PopupContainer setContent(View contentView){
        removeAllViews();
        this.contentView=contentView;
        this.addView(this.contentView);
        return this;
    }

    public interface OnWindowListener {
        void onAttached(PopupContainer window);
        void onDetached(PopupContainer window);
    }

    /**
     * Listener exceptions are caught and logged so they cannot break the view's attach handling.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (this.listener != null) {
                this.listener.onAttached(this);
            }
        } catch (Exception ex) {
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (this.listener != null) {
                this.listener.onDetached(this);
            }
        } catch (Exception ex) {
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
        }
    }

    /**
     * Closes the window, then drops the children; any exception is swallowed, so cancel never
     * throws.
     */
    @Override
    public void cancel() {
        try {
            this.dismiss();
            this.removeAllViews();
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Returns false both when the window is hidden and when the query throws.
     */
    public boolean isShowing() {
        try {
            return popupWindow.isShowing();
        } catch (Exception ex) {
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
        }
        return false;
    }

    @Override
    public void dismiss() {
        try {
            popupWindow.dismiss();
        } catch (Exception ex) {
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
        }
    }

    public void setOutsideDismiss(boolean dismiss) {
        popupWindow.setOutsideTouchable(dismiss);
    }

    /**
     * Applies focusability to the content view instead of the container; with no content set it
     * does nothing.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (this.contentView != null) {
            this.contentView.setFocusable(focusable);
        }
    }

    public void setOnWindowListener(OnWindowListener listener) {
        this.listener = listener;
    }

    public void setHeight(int height) {
        try {
            popupWindow.setHeight(height);
        } catch (Exception ex) {
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
        }
    }

    public void setWidth(int width) {
        try {
            popupWindow.setWidth(width);
        } catch (Exception ex) {
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
        }
    }

    private CallbackPopupWindow createPopupWindow(Context context) {
        // Height is the screen height plus the status bar, and clipping is disabled below, so the
        // window can extend past the normal area: 2000 px plus a 60 px bar gives 2060 px.
        int contentHeight = statusBarHeight + screenHeight;
        CallbackPopupWindow window;
        if (contentView != null) {
            window = new CallbackPopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
        } else {
            window = new CallbackPopupWindow(context);
        }
        window.setHeight(contentHeight);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        // The container itself is the window's content, so setContent changes what the window
        // shows without touching the window.
        window.setContentView(this);
        window.setClippingEnabled(false);
        Rect rect = new Rect();
        window.getBackground().getPadding(rect);
        // A transparent background replaces the default, so only the content view is visible.
        ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(drawable);
        setWindowLayoutType(window, WindowManager.LayoutParams.LAST_SUB_WINDOW);
        return window;
    }

    /**
     * Installs a dismiss callback that only logs; clearListener removes it again.
     */
    public void setOnDismissCallback() {
        if (popupWindow != null) {
            popupWindow.setDismissCallback(new CallbackPopupWindow.DismissCallback() {
                @Override
                public void onDismiss() {
                    MimoLogger.debug(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""));
                }
            });
        }
    }

    // Sets the window layout type through reflection
    private void setWindowLayoutType(PopupWindow window, int layoutType) {
        // Any reflection failure, such as the method being absent, is logged, and the window keeps
        // its default layout type.
        try {
            Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
            method.invoke(window, layoutType);
        } catch (Exception ex) {
            MimoLogger.error(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), ex);
        }
    }

    /**
     * A failure to show, such as an anchor with no window token, is logged at debug level and not
     * rethrown.
     */
    public final void showAtLocation(View view, int gravity, int x, int y) {
        try {
            popupWindow.showAtLocation(view, gravity, x, y);
        } catch (Exception e) {
            MimoLogger.debug(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), e);
        }
    }

    /**
     * Same handling as showAtLocation: errors are logged at debug level, and the caller sees no
     * exception.
     */
    public final void showAsDropDown(View anchor, int xOff, int yOff) {
        try {
            popupWindow.showAsDropDown(anchor, xOff, yOff);
        } catch (Exception e) {
            MimoLogger.debug(TAG, mimo_1011.text.codec.StringDecoder.decode(new byte[]{}, ""), e);
        }
    }
}
