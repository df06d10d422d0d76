/*
 * A tropo controller that is always modal and never keeps its views in the view cache.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

@TroposphereController(mimeType = "application/x-modal-tropo+json")
public class ModalTropoController extends TropoController {
    public ModalTropoController(NavigationManager manager) {
        super(manager);
        modal = true;
    }

    @Override
    protected boolean isViewCacheEnabled() {
        return false;
    }
}
