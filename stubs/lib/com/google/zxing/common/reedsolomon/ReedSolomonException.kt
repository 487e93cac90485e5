// Stands in for ZXing's ReedSolomonException: a codeword that cannot be corrected.
package com.google.zxing.common.reedsolomon

class ReedSolomonException(message: String) : Exception(message)
