/*
 * Declares an empty package-private class that has no fields, methods or constructors of its own.
 */
package com.hp.mwlabs.as.services.ejb;

 class EjbContainerManagerService$1 {
}
