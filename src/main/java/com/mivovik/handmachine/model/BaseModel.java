/*
 * Empty base type that the lift, lock, section and PC data models extend.
 */
package com.mivovik.handmachine.model;

public class BaseModel {

}
