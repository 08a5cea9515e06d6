/*
 * Declares an empty Cordova plugin that adds no actions of its own.
 */
package com.evderex.admob;

import org.apache.cordova.CordovaPlugin;

public class AdMobPlugin extends CordovaPlugin {

}
