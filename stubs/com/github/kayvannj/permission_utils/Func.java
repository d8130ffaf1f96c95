/*
 * Stand-in for com.github.kayvannj.permission_utils.Func of PermissionUtils (not served by Maven
 * Central): a callback run when a permission request is all granted or has a denial.
 */
package com.github.kayvannj.permission_utils;

public abstract class Func {
    protected abstract void call();
}
