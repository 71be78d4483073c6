/*
 * Empty public class with no members; nothing shown here creates or uses it.
 */
package com.welmetra.screenplay.adapter;

public class ClientAdapter  {
}
