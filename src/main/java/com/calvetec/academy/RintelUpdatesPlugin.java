/*
 * Registers a Capacitor plugin named RintelUpdates that declares no methods of its own.
 */
package com.calvetec.academy;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RintelUpdates")
public class RintelUpdatesPlugin extends Plugin {}
