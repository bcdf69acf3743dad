/*
 * Lists the product types passed with each manifest request of the communicator.
 */
package com.garnelix.service.fwupdate.comm;

public enum ProductType {
    Kong,
    Diddy,
    Mammy
}
