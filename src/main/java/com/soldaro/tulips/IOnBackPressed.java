/*
 * Lets a shown fragment consume a back press by returning true.
 */
package com.soldaro.tulips;

public interface IOnBackPressed {
    boolean onBackPressed();
}
