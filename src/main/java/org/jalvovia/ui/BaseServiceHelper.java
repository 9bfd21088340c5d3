package org.jalvovia.ui;



/**
 * Empty and package-private; it adds nothing to MyService.
 */
abstract class BaseServiceHelper extends MyService {
}
