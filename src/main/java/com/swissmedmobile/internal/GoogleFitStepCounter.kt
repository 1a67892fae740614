package com.swissmedmobile.internal

class GoogleFitStepCounter {
    /**
     * Every result is ignored here, whatever its request or result code.
     */
    companion object {
        /** No step counter request is started in this app, so no result is its own. */
        fun onActivityResult(requestCode: Int, resultCode: Int) {
        }
    }
}
