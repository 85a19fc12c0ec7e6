package com.zalrebex.project

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalrebex.project.core.data.passCodeData.PassCodeRepository

/** Makes the pass code screens' view models, each with the pass code store. */
class PassCodeViewModelFactory(private val repository: PassCodeRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(PassCodeRepository::class.java).newInstance(repository)
}
