package com.zalrebex.project.core.endtoend.enums

/** How an outgoing message is stored and sent: DO_NOT_ENCRYPT, as it is (control messages such as pins). */
enum class CryptType {
    DO_NOT_ENCRYPT
}
