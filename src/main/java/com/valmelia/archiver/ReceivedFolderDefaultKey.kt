package com.valmelia.archiver

/**
 * One shared callback that returns null for every item.
 */
private object ReceivedFolderDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // Tipo de conteúdo padrão dos itens: nenhum.
        return null
    }
}
