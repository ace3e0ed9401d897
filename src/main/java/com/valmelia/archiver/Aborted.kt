package com.valmelia.archiver

import java.io.IOException

/** Thrown when an operation is aborted. */
class Aborted : IOException()
