/*
 * Maps each login destination to a lookup key and start URL; fromKey matches keys
 * case-insensitively and falls back to CLIENTES.
 */
package cl.ixlarix.app

enum class AccessTarget(val key: String, val url: String) {
    SUPERADMIN("superadmin", "https://vendor-app.example/auth/login.php?mobile_app=1"),
    CLIENTES("clientes", "https://vendor-app.example/clientesCRM?mobile_app=1");

    companion object {
        fun fromKey(raw: String?): AccessTarget = entries.firstOrNull { it.key.equals(raw, ignoreCase = true) } ?: CLIENTES
    }
}
