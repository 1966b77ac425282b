/*
 * Package-private checked exception with no fields or methods of its own.
 */
package com.hp.gwlm.platform.linux;

class LostTaskException extends Exception {}
