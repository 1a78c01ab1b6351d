package com.miui.zeus.mimo.sdk.activate;

import com.miui.zeus.mimo.sdk.ActivateBannerPresenter;
import com.miui.zeus.mimo.sdk.ActivateDialogPresenter;
import com.miui.zeus.mimo.sdk.ActivatePopup;

/** The popup's look: A a dialog, B a timed banner. */
public enum ActivatePopupStyleType {
    POPUP_A {
        @Override
        public ActivatePopup create() {
            return new ActivateDialogPresenter();
        }
    },
    POPUP_B {
        @Override
        public ActivatePopup create() {
            return new ActivateBannerPresenter();
        }
    };

    public static ActivatePopupStyleType typeOf(int type) {
        return type == POPUP_B.ordinal() ? POPUP_B : POPUP_A;
    }

    public abstract ActivatePopup create();
}
