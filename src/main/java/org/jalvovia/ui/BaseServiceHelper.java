package org.jalvovia.ui;

import base.AbstractServiceBase;

/**
 * Empty and package-private; it adds nothing to AbstractServiceBase.
 */
abstract class BaseServiceHelper extends AbstractServiceBase {
}
