package com.calsatro.d20.common.lf.mvc;

import com.lorbenix.jadvanced.mvc.AbstractMVC;

/**
 * The base of the program's view controllers.
 */
public abstract class D20AbstractMVC extends AbstractMVC {
}
