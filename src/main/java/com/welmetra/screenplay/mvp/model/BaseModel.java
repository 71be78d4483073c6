/*
 * Empty base type that ApplyVipModel extends.
 */
package com.welmetra.screenplay.mvp.model;

public abstract class BaseModel {
}
