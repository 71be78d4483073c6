package com.welmetra.screenplay.bus;

/**
 * Empty class with no fields or methods declared.
 */
public class BusNetworkChange {

}
