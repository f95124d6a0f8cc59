package ru.galmerex.galmerex

const val TAG = "MainActivity"

/**
 * Keep these request codes distinct so permission results can be told apart.
 */
const val REQUEST_STORAGE_PERMISSION_CODE = 1
const val REQUEST_LOCATION_PERMISSION_CODE = 2
