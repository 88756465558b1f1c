/*
 * Registers a Capacitor plugin named MrmaScreen that declares no methods of its own.
 */
package com.calvetec.academy;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MrmaScreen")
public class MrmaScreenPlugin extends Plugin {}
