/*
 * Declares an empty final class with no fields or methods.
 */
package com.eltavo.StkCamSDK;

public final class Placeholder {
}
