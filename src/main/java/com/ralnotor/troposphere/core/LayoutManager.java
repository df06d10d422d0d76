/*
 * Holds the activity's screen areas and the one full-screen dialog that shows a modal, and moves
 * views between them. A modal is filled by setModal and shown by startModalTransition, either at
 * once or later. removeModal closes it with a fade and clearModal closes it at once; both clear
 * modalController first, so isModalMode turns false before the fade ends, while removingModal
 * stays true until closeModal runs. NavigationManager sets modalJump while it hands a page to its
 * controllers, so during that hand-off isModalMode already reports a modal. Every view is detached
 * from its old parent before it is added, because a view may belong to one parent only.
 */
package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;

import org.telvono.JSONObject;

/**
 * The screen: the main view, the overlay above it (buttons, the notes bar), the drawer, and one
 * modal at a time, shown in a full-screen dialog over the rest. Answers the action
 * layoutmanager/cancel_modal and shows navigation errors in place of the main view.
 */
public class LayoutManager implements ActionHandler, ErrorHandler {
    /**
     * ARGB colour, a translucent black; closeModal puts it back after setModalBackgroundColor has
     * changed it.
     */
    private static final int MODAL_BACKGROUND = 0x99000000;

    /** Where setOverlay places a view over the main view. */
    public enum OVERLAY_POSITION {
        /**
         * Gravity.END follows the layout direction, so in a right-to-left locale this is the
         * top-left corner.
         */
        TOP_RIGHT(Gravity.TOP | Gravity.END);

        final int gravity;

        OVERLAY_POSITION(int gravity) {
            this.gravity = gravity;
        }
    }

    private final TroposphereActivity activity;
    private final FrameLayout mainLayout;
    private final FrameLayout overlayLayout;
    private final NavigationView navigationView;
    private final FrameLayout modalLayout;
    private final Dialog modalDialog;
    /**
     * The controller whose view the modal shows; null while no modal is open, which isModalMode
     * tests.
     */
    private Controller<?> modalController;
    /**
     * True from the start of a fading removeModal until closeModal runs at its end; a setModal in
     * between resets it to false.
     */
    private boolean removingModal;
    private int modalBackgroundColor = MODAL_BACKGROUND;
    /**
     * The current notes bar, kept so that the next setNotes or clearNotes can detach it.
     */
    private View notes;
    /** Set by NavigationManager while a modal jump is handed to the controllers. */
    boolean modalJump;

    public LayoutManager(final TroposphereActivity activity) {
        this.activity = activity;
        mainLayout = activity.findViewById(R.id.main_content);
        overlayLayout = activity.findViewById(R.id.overlay_layout);
        navigationView = activity.findViewById(R.id.navigation_view);
        // The drawer opens only once a menu is built into it.
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // The modal's root view, kept for the life of the manager and refilled by each setModal.
        modalLayout = new FrameLayout(activity);
        // Back and the registered hardware keys reach the activity while the modal has focus.
        modalDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
            // Routes back to the activity, so it goes through the app's own back handling, which
            // closes the modal via NavigationManager, instead of only cancelling the dialog.
            @Override
            public void onBackPressed() {
                activity.onBackPressed();
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                // Keys other than back go to the activity first, and the dialog's own handling
                // runs only if the activity does not take them. Back is kept away from
                // activity.onKeyUp because super.onKeyUp turns it into the onBackPressed above, so
                // it reaches the activity once.
                return keyCode != KeyEvent.KEYCODE_BACK && activity.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
            }
        };
        // modalLayout is the dialog's whole content, so the alpha and background set on it cover
        // the full screen.
        modalDialog.setContentView(modalLayout);
    }

    public void setMainView(View view) {
        // Detaching first lets a view that is shown elsewhere, for example in the modal, move into
        // the main view.
        clearParentView(view);
        mainLayout.removeAllViews();
        mainLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    FrameLayout getMainLayout() {
        return mainLayout;
    }

    public void setModal(View view, Controller<?> controller) {
        setModal(view, controller, true);
    }

    /**
     * Puts the view into the modal, replacing the modal of another controller. With
     * startTransition false it stays hidden until startModalTransition.
     */
    public void setModal(View view, Controller<?> controller, boolean startTransition) {
        // Stops a running removeModal fade; its end action runs only when the animation ends
        // normally, and it would otherwise dismiss the dialog and empty this new modal.
        modalLayout.animate().cancel();
        removingModal = false;
        // Giving the same controller a new view keeps its downloads; only a different previous
        // controller has its downloads stopped.
        if (modalController != null && modalController != controller) {
            modalController.cancelDownloadingResources();
        }
        modalController = controller;
        modalLayout.removeAllViews();
        clearParentView(view);
        modalLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Applies the colour set by setModalBackgroundColor since the last close, or the default
        // otherwise.
        modalLayout.setBackgroundColor(modalBackgroundColor);
        if (startTransition) {
            startModalTransition(true);
        }
    }

    /** Shows the modal, fading it in when animated. */
    public void startModalTransition(boolean animated) {
        // Setting alpha 1 when not animated also undoes the 0 left behind by an earlier fading
        // close.
        modalLayout.setAlpha(animated ? 0 : 1);
        modalDialog.show();
        if (animated) {
            modalLayout.animate().alpha(1);
        }
    }

    public Dialog getModalDialog() {
        return modalDialog;
    }

    /** True while a modal is shown or a modal jump is being handled. */
    public boolean isModalMode() {
        // modalJump lets a controller taking a modal page see modal mode before it has called
        // setModal.
        return modalController != null || modalJump;
    }

    public boolean isRemovingModal() {
        return removingModal;
    }

    /** Closes the modal with a fade; its controller's page is left at once. */
    public void removeModal() {
        dismissModal(true);
    }

    /**
     * Leaves a page shown in place of the main content (not in the modal) for the page shown
     * before it; a modal leaves the main content in place, so there is nothing to restore.
     */
    public void restoreContent() {
        // While a modal is open or a modal jump is under way, backPressed would close the modal
        // rather than leave a page, so nothing is done then.
        if (!isModalMode()) {
            activity.getNavigationManager().backPressed();
        }
    }

    /** Closes the modal at once. */
    public void clearModal() {
        dismissModal(false);
    }

    private void dismissModal(boolean animated) {
        // Clearing modalController first makes a second call during the fade return at once, and
        // makes isModalMode false straight away.
        Controller<?> controller = modalController;
        if (controller == null) {
            return;
        }
        modalController = null;
        // The activity's modal back handler is dropped as soon as the modal starts to close.
        activity.setModalBackHandler(null);
        if (animated) {
            removingModal = true;
            modalLayout.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    closeModal();
                }
            });
        } else {
            closeModal();
        }
        // Downloads are stopped at once, whether or not the fade has finished.
        controller.cancelDownloadingResources();
    }

    private void closeModal() {
        removingModal = false;
        modalDialog.dismiss();
        modalLayout.removeAllViews();
        // Resets both the field and the layout, so the next setModal starts from the default
        // colour.
        setModalBackgroundColor(MODAL_BACKGROUND);
    }

    /** The colour around the modal view, until the modal is closed. */
    public void setModalBackgroundColor(int color) {
        modalBackgroundColor = color;
        modalLayout.setBackgroundColor(color);
    }

    /** Places a view over the main view, fading it in when animated. */
    public void setOverlay(View view, OVERLAY_POSITION position, boolean animated) {
        clearParentView(view);
        // Overlay views stack up; earlier ones stay until they are removed from getOverlayLayout.
        overlayLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, position.gravity));
        if (animated) {
            // Uses a view Animation from LayoutAnimator, so the fade lasts its DURATION.
            view.startAnimation(LayoutAnimator.getFadeAnimation(0, 1));
        }
    }

    public ViewGroup getOverlayLayout() {
        return overlayLayout;
    }

    /** Shows the notes bar at the bottom of the overlay, replacing the previous one. */
    public void setNotes(View view) {
        // clearNotes sets the bottom padding back to 0, so setBottomOverdraw must be called after
        // setNotes, not before.
        clearNotes();
        notes = view;
        overlayLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
    }

    /** Removes the notes bar and the room kept for it. */
    public void clearNotes() {
        // When no notes bar is shown, notes is null and clearParentView does nothing.
        clearParentView(notes);
        notes = null;
        setBottomOverdraw(0);
    }

    /** Keeps the bottom pixels of the main view free for the notes bar. */
    public void setBottomOverdraw(int pixels) {
        // Only the bottom is set; the other paddings of the main layout become 0.
        mainLayout.setPadding(0, 0, 0, pixels);
    }

    public void showHudMessage(String image, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public void setSoftInputMode(int mode) {
        activity.getWindow().setSoftInputMode(mode);
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    /** Shows the error title of the response in place of the main view. */
    @Override
    public void showError(CacheResponse response) {
        TextView text = new TextView(activity);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.WHITE);
        // Only the status code is used, so the same title shows for every response with that code,
        // including the 415 set by NavigationManager.jump.
        text.setText(Controller.getErrorTitle(response.getStatusCode()));
        setMainView(text);
    }

    @Override
    public void handleAction(String action, JSONObject params, Object sessionTag,
            NavigationManager.ActionRequestListener listener) {
        // Any other action under layoutmanager/ is answered with NOT_FOUND.
        if (action.equals("cancel_modal")) {
            removeModal();
            // The listener is answered when removeModal returns, while the fade may still be
            // running.
            CacheResponse.OK.notifyListener(listener);
        } else {
            CacheResponse.NOT_FOUND.notifyListener(listener);
        }
    }

    /** A view has one parent, so it is detached before it is added elsewhere. */
    public static void clearParentView(View view) {
        // A view with no parent, or with a parent that is not a ViewGroup, is left as it is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** True when the jump state asks for a modal (transition.modal). */
    public static boolean isTransitionModal(JSONObject jumpState) {
        // false is the default, returned when the state has no transition.modal entry.
        return jumpState.search("transition.modal", false);
    }

    public static boolean isPortrait() {
        return orientation() == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape() {
        return orientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int orientation() {
        // Reads the configuration through BaseApp's resources, so it can be called without the
        // activity.
        return BaseApp.getInstance().getResources().getConfiguration().orientation;
    }

    public static boolean isDarkModeActive() {
        int uiMode = BaseApp.getInstance().getResources().getConfiguration().uiMode;
        // uiMode packs several flags; the mask keeps only the night bits, so NIGHT_NO and
        // NIGHT_UNDEFINED both give false.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
