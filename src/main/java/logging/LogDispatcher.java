/*
 * Routes a log call to a FolderSearcherBase logger at a level fixed by the public method. Each
 * public method picks a FileBrowserListener constant and hands the message, with zero, one or two
 * arguments, to the private dispatcher for that argument count. That dispatcher's switch then
 * calls the logger's trace, debug, info, warn or error method with the same arguments. The public
 * methods cover only some pairings of level and argument count, for example error only with one
 * argument.
 */
package logging;

import logapi.FolderSearcherBase;

import logevent.FileBrowserListener;

public abstract class LogDispatcher {

    public static void debug(final FolderSearcherBase logger, final String message) {
        // The logger must be non-null; a null logger throws NullPointerException when the matching
        // case calls it.
        dispatchNoArg(FileBrowserListener.DEBUG, logger, message);
    }

    public static void debug(final FolderSearcherBase logger, final String message, final Object firstArg) {
        dispatchOneArg(FileBrowserListener.DEBUG, logger, message, firstArg);
    }

    public static void debug(final FolderSearcherBase logger, final String message, final Object firstArg, final Object secondArg) {
        dispatchTwoArgs(FileBrowserListener.DEBUG, logger, message, firstArg, secondArg);
    }

    /**
     * Goes through the one-argument dispatcher, so firstArg reaches logger.error unchanged.
     */
    public static void error(final FolderSearcherBase logger, final String message, final Object firstArg) {
        dispatchOneArg(FileBrowserListener.ERROR, logger, message, firstArg);
    }

    public static void info(final FolderSearcherBase logger, final String message, final Object firstArg, final Object secondArg) {
        dispatchTwoArgs(FileBrowserListener.INFO, logger, message, firstArg, secondArg);
    }

    /**
     * The switch is the only place where a level becomes a logger method, and each case forwards
     * the message alone. A constant without a case falls to the default branch and is dropped
     * silently.
     */
    private static void dispatchNoArg(final FileBrowserListener level, final FolderSearcherBase logger, final String message) {
        switch (level) {
            case TRACE:
                logger.trace(message);
                break;
            case DEBUG:
                logger.debug(message);
                break;
            case INFO:
                logger.info(message);
                break;
            case WARN:
                logger.warn(message);
                break;
            case ERROR:
                logger.error(message);
                break;
            default:
                break;
        }
    }

    /**
     * Same mapping as dispatchNoArg, but each case passes firstArg to the logger's two-parameter
     * method.
     */
    private static void dispatchOneArg(final FileBrowserListener level, final FolderSearcherBase logger, final String message, final Object firstArg) {
        switch (level) {
            case TRACE:
                logger.trace(message, firstArg);
                break;
            case DEBUG:
                logger.debug(message, firstArg);
                break;
            case INFO:
                logger.info(message, firstArg);
                break;
            case WARN:
                logger.warn(message, firstArg);
                break;
            case ERROR:
                logger.error(message, firstArg);
                break;
            default:
                break;
        }
    }

    /**
     * Same mapping again, and each case forwards both arguments in their given order.
     */
    private static void dispatchTwoArgs(final FileBrowserListener level, final FolderSearcherBase logger, final String message, final Object firstArg, final Object secondArg) {
        switch (level) {
            case TRACE:
                logger.trace(message, firstArg, secondArg);
                break;
            case DEBUG:
                logger.debug(message, firstArg, secondArg);
                break;
            case INFO:
                logger.info(message, firstArg, secondArg);
                break;
            case WARN:
                logger.warn(message, firstArg, secondArg);
                break;
            case ERROR:
                logger.error(message, firstArg, secondArg);
                break;
            default:
                break;
        }
    }

    /**
     * TRACE is routed through the shared one-argument dispatcher, like the other levels.
     */
    public static void trace(final FolderSearcherBase logger, final String message, final Object firstArg) {
        dispatchOneArg(FileBrowserListener.TRACE, logger, message, firstArg);
    }

    /**
     * The two-argument trace form uses the two-argument dispatcher.
     */
    public static void trace(final FolderSearcherBase logger, final String message, final Object firstArg, final Object secondArg) {
        dispatchTwoArgs(FileBrowserListener.TRACE, logger, message, firstArg, secondArg);
    }

}
