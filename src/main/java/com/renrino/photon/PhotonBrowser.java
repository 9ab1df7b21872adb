/*
 * Empty subclass that runs `MainActivity` unchanged under this package.
 */
package com.renrino.photon;

import com.renrino.appviewer.MainActivity;

public class PhotonBrowser extends MainActivity {

}
