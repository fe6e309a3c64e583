/*
 * A get and set pair over one Request; implementers decide where it is stored.
 */
package com.mivorio.dev137436.app344417;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request that loads the image a row currently shows, in place of the tag Glide
 * would otherwise keep on the image view.
 */
public interface ModelHolder {
    Request getModel();

    void setModel(Request model);
}
