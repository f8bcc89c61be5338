package com.dradevel.driver.other;

/**
 * Place look-ups for the tracking handlers; they only create it, and the address of a position
 * comes from Constant.getCurrentAddressServices.
 */
public class PlaceAPI {
}
