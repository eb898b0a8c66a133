/*
 * Declares an empty final class with no members or behaviour.
 */
package com.drateno.mas.deviceprofile;

public final class DeviceProfileStub {
}
