package com.zalrebex.project

import androidx.lifecycle.ViewModel
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository

/** The base of the pass code screens' view models: the pass code store they read and write. */
open class PassCodeViewModel(val repository: PassCodeRepository?) : ViewModel()
