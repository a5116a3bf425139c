package com.mireto.app.ui

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * QR scanning activity based on the ZXing CaptureActivity.
 */
class QrCapture : CaptureActivity()
