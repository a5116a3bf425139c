package com.mireto.app.call
