/*
 * Base for Runnable tasks that each carry the name of the project they process.
 */
package com.calralia.osgi.worker

abstract class AbstractWorker(val projectName: String) : Runnable
