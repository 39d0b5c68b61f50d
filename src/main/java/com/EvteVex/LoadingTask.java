package com.EvteVex;

/**
 * The cache information a screen keeps while it is bound to the audio cache.
 */
final class LoadingTask {
}
