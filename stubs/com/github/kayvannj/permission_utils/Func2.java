/*
 * Stand-in for com.github.kayvannj.permission_utils.Func2 of PermissionUtils (not served by Maven
 * Central): a callback given the raw result of a permission request.
 */
package com.github.kayvannj.permission_utils;

public abstract class Func2 {
    protected abstract void call(int requestCode, String[] permissions, int[] grantResults);
}
