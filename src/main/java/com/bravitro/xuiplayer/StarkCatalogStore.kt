/*
 * Keeps channel and VOD catalogs on disk under noBackupFilesDir, with one binary file per category
 * inside a per-scope directory and an index.bin that holds per-category record counts. A writer
 * calls beginSection or beginStagingSection, then appendChannels or appendVod for each category,
 * then finishSection to write the index from the in-memory counts. Staged data sits in a separate
 * "#stg" directory until commitStagingSection moves it over the real scope or abortStagingSection
 * discards it. Readers page through or search the category files in index order. One lock guards
 * the counts map, both id caches and all writes.
 */
package com.bravitro.xuiplayer

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Catálogo em disco (canais e VOD), dividido por escopo e por categoria.
 */
object StarkCatalogStore {
    /**
     * Used here only to cap the initial capacity of result lists in readAcross and searchAcross.
     */
    const val PAGE_SIZE = 500
    const val MAX_RETAINED = 2000
    /**
     * Category files start with one of these two ints, followed by an int record count, so the
     * header is 8 bytes. index.bin is accepted only when it starts with MAGIC.
     */
    private const val MAGIC = 0x53544332 // STC2
    private const val MAGIC_WITH_ICON = 0x53544333 // registros de canais com campo icon

    private val lock = Any()
    /**
     * Maps scope to categoryId to record count, in the order each category was first appended.
     * That order becomes the index order and the read order in filesFor. categoryCounts fills it
     * lazily from index.bin.
     */
    private val countsByScope = HashMap<String, LinkedHashMap<String, Int>>()

    // Caches de channelsByIds/vodByIds; limpos em finishSection, commitStagingSection e clear
    private val channelsByIdsCache = HashMap<String, List<XChannel>>()
    /**
     * Keys are "scope|ids". channelsByIds sorts the ids, so {7,3} and {3,7} share the key
     * "scope|3,7". vodByIds keeps list order, so [3,7] and [7,3] are separate entries.
     */
    private val vodByIdsCache = HashMap<String, List<XVod>>()

    /**
     * items is the requested slice. total is the sum of header counts for reads, or the number of
     * matches for searches. counts is a copy of categoryCounts for the scope.
     */
    data class Page<T>(
        val items: List<T>,
        val total: Int,
        val counts: Map<String, Int> = emptyMap()
    )

    /**
     * The directory name is the first 16 characters of the scope, plus ".stg" for staging scopes.
     * "abc#stg" maps to "abc#stg.stg", so staging never shares a directory with "abc". Scopes that
     * share their first 16 characters share a directory. The directory is created on every call if
     * it is missing.
     */
    private fun scopeDir(context: Context, scope: String): File {
        // noBackupFilesDir: o catálogo fica fora do backup do usuário.
        val dirName = scope.take(16) + if (scope.endsWith("#stg")) ".stg" else ""
        val dir = File(File(context.applicationContext.noBackupFilesDir, "stark_catalog_v2"), dirName)
        if (!dir.isDirectory) dir.mkdirs()
        return dir
    }

    /**
     * Turns any category id into a fixed-length file name: the first 16 hex characters of the
     * SHA-256 of its UTF-8 bytes, plus ".bin". A hex name can never equal "index".
     */
    private fun catFile(dir: File, categoryId: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(categoryId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return File(dir, "$digest.bin")
    }

    private fun indexFile(dir: File): File = File(dir, "index.bin")

    /**
     * Deletes every file in the scope directory and resets that scope's counts to an empty map.
     * Because of the reset, a later finishSection lists only the categories appended after this
     * call.
     */
    fun beginSection(context: Context, scope: String) {
        synchronized(lock) {
            val dir = scopeDir(context, scope)
            dir.listFiles()?.forEach { it.delete() }
            countsByScope[scope] = LinkedHashMap()
        }
    }

    /**
     * Escrita em staging para atualizar sem apagar os dados existentes durante a escrita.
     *
     * Fluxo:
     *  1. beginStagingSection() -> limpa staging, cria registry em memoria
     *  2. appendChannels()/appendVod() -> escrevem no diretorio staging (SCOPE#stg)
     *  3a. commitStagingSection() -> substitui os arquivos do scope real pelos do staging
     *  3b. abortStagingSection() -> descarta staging, preserva dados originais
     */
    fun beginStagingSection(context: Context, scope: String): String {
        // scopeDir sees the "#stg" suffix and gives this scope its own directory.
        val stagingScope = "$scope#stg"
        beginSection(context, stagingScope)
        return stagingScope
    }

    /**
     * Delete failures are swallowed. Removing the counts means a later categoryCounts for the
     * staging scope reads its index file again.
     */
    fun abortStagingSection(context: Context, scope: String) {
        synchronized(lock) {
            val stagingScope = "$scope#stg"
            try {
                scopeDir(context, stagingScope).listFiles()?.forEach { it.delete() }
            } catch (_: Exception) {}
            countsByScope.remove(stagingScope)
        }
    }

    /**
     * Returns false when nothing was staged or when a copy fallback throws. Runs entirely under
     * lock, so other locked callers never see a half-moved directory.
     */
    fun commitStagingSection(context: Context, scope: String): Boolean = synchronized(lock) {
        val stagingScope = "$scope#stg"
        val stagingDir = scopeDir(context, stagingScope)
        val stagingFiles = stagingDir.listFiles()?.filter { it.isFile } ?: emptyList()

        // Seguranca: so renomeia se tem pelo menos um arquivo de categoria (nao so index.bin)
        val hasData = stagingFiles.any { it.name != "index.bin" }
        // With no category files staged, the real scope is left untouched.
        if (!hasData) {
            abortStagingSection(context, scope)
            return@synchronized false
        }

        val destDir = scopeDir(context, scope)
        // Limpa o scope real antes de mover os arquivos do staging
        destDir.listFiles()?.forEach { it.delete() }
        // Set to false only when copyTo throws. A failed delete after a successful copy does not
        // change it.
        var allOk = true
        for (file in stagingFiles) {
            val dst = File(destDir, file.name)
            // A rename can fail, for example when the destination cannot be replaced. Copying and
            // then deleting the source gives the same end state.
            val renamed = file.renameTo(dst)
            if (!renamed) {
                // Fallback: copia e apaga
                try {
                    file.copyTo(dst, overwrite = true)
                    file.delete()
                } catch (_: Exception) { allOk = false }
            }
        }
        // Transfere registry de memoria para o scope real
        val stagingCounts = countsByScope.remove(stagingScope) ?: LinkedHashMap<String, Int>()
        countsByScope[scope] = stagingCounts
        // Old results may name records that the new files no longer contain.
        channelsByIdsCache.clear()
        vodByIdsCache.clear()
        allOk
    }

    /**
     * Writes MAGIC, the number of categories, and then one UTF id plus an int count per category,
     * in map order.
     */
    fun finishSection(context: Context, scope: String) {
        synchronized(lock) {
            val dir = scopeDir(context, scope)
            // Writes nothing if the scope has no counts in memory.
            val counts = countsByScope[scope] ?: return
            // If the write fails partway, the error is swallowed and index.bin may be truncated.
            // categoryCounts then keeps the pairs read before the error.
            try {
                DataOutputStream(BufferedOutputStream(FileOutputStream(indexFile(dir)))).use { out ->
                    out.writeInt(MAGIC)
                    out.writeInt(counts.size)
                    counts.forEach { (categoryId, count) ->
                        out.writeUTF(categoryId)
                        out.writeInt(count)
                    }
                }
            } catch (_: Exception) {
            }
            // The rewritten scope may no longer hold what earlier lookups found.
            channelsByIdsCache.clear()
            vodByIdsCache.clear()
        }
    }

    /**
     * Returns a copy, so callers cannot change the shared map.
     */
    fun categoryCounts(context: Context, scope: String): Map<String, Int> = synchronized(lock) {
        countsByScope[scope]?.let { return LinkedHashMap(it) }
        val dir = scopeDir(context, scope)
        val index = indexFile(dir)
        val result = LinkedHashMap<String, Int>()
        try {
            DataInputStream(BufferedInputStream(FileInputStream(index))).use { input ->
                if (input.readInt() != MAGIC) return result
                val size = input.readInt()
                // Rejects an absurd category count before looping over it.
                if (size !in 0..100_000) return result
                repeat(size) { result[input.readUTF()] = input.readInt() }
            }
        } catch (_: Exception) {
        }
        countsByScope[scope] = result
        return LinkedHashMap(result)
    }

    /**
     * Not locked. It is true when the directory holds any entry other than index.bin. scopeDir
     * creates a missing directory, so an absent scope gives false.
     */
    fun sectionHasData(context: Context, scope: String): Boolean {
        return scopeDir(context, scope).listFiles()?.any { it.name != "index.bin" } == true
    }

    /**
     * Appends count records to a category file and then raises the count in its header. Example: a
     * header of 500 plus an append of 200 becomes 700, and countsByScope grows by 200.
     */
    private fun appendRecords(
        context: Context,
        scope: String,
        categoryId: String,
        count: Int,
        magic: Int = MAGIC,
        write: (RandomAccessFile) -> Unit
    ) {
        // An empty batch returns before taking the lock, so no file or count entry is created.
        if (count <= 0) return
        synchronized(lock) {
            val dir = scopeDir(context, scope)
            val file = catFile(dir, categoryId)
            try {
                // Arquivo com cabecalho incompleto (< 8 bytes) e recriado do zero.
                if (file.exists() && file.length() in 1..7) {
                    file.delete()
                }
                RandomAccessFile(file, "rw").use { raf ->
                    val currentCount = if (raf.length() == 0L) {
                        raf.writeInt(magic)
                        raf.writeInt(0)
                        0
                    } else {
                        // The count lives at offset 4, right after the magic int.
                        raf.seek(4)
                        raf.readInt()
                    }
                    val end = raf.length()
                    raf.seek(end)
                    try { write(raf) } catch (e: Exception) { raf.setLength(end); throw e }
                    // The header is rewritten only after write returns. If write throws, the file
                    // is cut back to its old end, the exception is swallowed and neither the header
                    // nor countsByScope is updated.
                    raf.seek(4)
                    raf.writeInt(currentCount + count)
                }
                val counts = countsByScope.getOrPut(scope) { LinkedHashMap() }
                counts[categoryId] = (counts[categoryId] ?: 0) + count
            } catch (_: Exception) {
            }
        }
    }

    // MAGIC_WITH_ICON indica a openRecords que os registros trazem o campo icon
    fun appendChannels(context: Context, scope: String, categoryId: String, items: List<XChannel>) {
        // Record layout is int id, then UTF name, categoryId and icon. readChannelRecord must read
        // the fields in this order.
        appendRecords(context, scope, categoryId, items.size, magic = MAGIC_WITH_ICON) { raf ->
            for (item in items) {
                raf.writeInt(item.id)
                raf.writeUTF(item.name)
                raf.writeUTF(item.categoryId)
                // writeUTF accepts at most 65535 encoded bytes. Two thousand characters take at
                // most 6000 bytes, so the icon stays well inside that limit.
                raf.writeUTF(item.icon.take(2000)) // limita o tamanho do icon
            }
        }
    }

    fun appendVod(context: Context, scope: String, categoryId: String, items: List<XVod>) {
        // Uses the default MAGIC. The layout is int id, UTF name, categoryId and poster, long
        // added, UTF extension, then a boolean.
        appendRecords(context, scope, categoryId, items.size) { raf ->
            for (item in items) {
                raf.writeInt(item.id)
                raf.writeUTF(item.name)
                raf.writeUTF(item.categoryId)
                raf.writeUTF(item.poster)
                raf.writeLong(item.added)
                raf.writeUTF(item.extension)
                raf.writeBoolean(item.isSeries)
            }
        }
    }

    /**
     * Returns the stream positioned just past the 8-byte header, together with the record count
     * and whether an icon field follows each record. The caller must close the stream.
     */
    private fun openRecords(file: File): Triple<DataInputStream, Int, Boolean>? {
        var input: DataInputStream? = null
        return try {
            input = DataInputStream(BufferedInputStream(FileInputStream(file)))
            val magic = input.readInt()
            if (magic != MAGIC && magic != MAGIC_WITH_ICON) {
                input.close()
                return null
            }
            val count = input.readInt()
            // Caps the header count so that a damaged header cannot drive an enormous read loop.
            if (count !in 0..500_000) {
                input.close()
                return null
            }
            // Triple com flag hasIcon para distinguir o formato de canais com icon
            Triple(input, count, magic == MAGIC_WITH_ICON)
        } catch (_: Exception) {
            runCatching { input?.close() }
            null
        }
    }

    private fun readChannelRecord(input: DataInputStream, hasIcon: Boolean): XChannel {
        val id = input.readInt()
        val name = input.readUTF()
        val categoryId = input.readUTF()
        // icon so existe no formato MAGIC_WITH_ICON
        val icon = if (hasIcon) input.readUTF() else ""
        return XChannel(id, name, categoryId, icon)
    }

    // hasIcon nao se aplica a VOD; mantem a mesma assinatura de leitura dos canais
    private fun readVodRecord(input: DataInputStream, hasIcon: Boolean): XVod {
        return XVod(
            id = input.readInt(),
            name = input.readUTF(),
            categoryId = input.readUTF(),
            poster = input.readUTF(),
            added = input.readLong(),
            extension = input.readUTF(),
            isSeries = input.readBoolean()
        )
    }

    /**
     * Leitura paginada sequencial: percorre os arquivos em ordem, pulando os que ficam
     * inteiros antes de [offset]. O total e a soma dos registros de todos os arquivos.
     */
    private fun <T> readAcross(
        files: List<File>,
        offset: Int,
        limit: Int,
        read: (DataInputStream, Boolean) -> T
    ): Page<T> {
        // Limita a capacidade inicial do ArrayList ao tamanho de uma pagina.
        val out = ArrayList<T>(minOf(limit, PAGE_SIZE))
        // seen is the global index of the next record across all files. total adds every header
        // count, including those of skipped files.
        var seen = 0
        var total = 0
        for (file in files) {
            val (input, count, hasIcon) = openRecords(file) ?: continue
            total += count
            // Skips a file that ends at or before offset, or any file after the page is full. The
            // file is still opened so its count joins total. With limit 0 every file is skipped
            // and only total is computed.
            if (seen + count <= offset || out.size >= limit) {
                runCatching { input.close() }
                seen += count
                continue
            }
            try {
                for (i in 0 until count) {
                    // Example: files of 300 and 400 records, offset 500, limit 100. The first file
                    // is skipped and seen becomes 300. In the second file, records 300 to 499 are
                    // read and dropped, 500 to 599 are added, and the loop stops here.
                    if (out.size >= limit && seen >= offset) break
                    val item = read(input, hasIcon)
                    if (seen >= offset) out.add(item)
                    seen++
                }
            } catch (_: Exception) {
            } finally { runCatching { input.close() } }
        }
        return Page(out, total)
    }

    private fun <T> searchAcross(
        files: List<File>,
        offset: Int,
        limit: Int,
        query: String,
        match: (T) -> Boolean,
        read: (DataInputStream, Boolean) -> T
    ): Page<T> {
        // Limita a capacidade inicial ao tamanho de uma pagina de busca.
        val out = ArrayList<T>(minOf(limit, PAGE_SIZE))
        var total = 0
        for (file in files) {
            val (input, count, hasIcon) = openRecords(file) ?: continue
            try {
                // Every record of every file is read, because total must count all matches. Only
                // matches whose index is at or past offset, and only until limit items are kept,
                // go into out. With offset 10 and limit 5, that is matches 10 to 14.
                repeat(count) {
                    val item = read(input, hasIcon)
                    if (match(item)) {
                        if (total >= offset && out.size < limit) out.add(item)
                        total++
                    }
                }
            } catch (_: Exception) {
                // corrupcao parcial — mantem o que foi lido antes do erro
            } finally { runCatching { input.close() } }
        }
        return Page(out, total)
    }

    fun readChannels(
        context: Context,
        scope: String,
        categoryId: String?,
        offset: Int,
        limit: Int
    ): Page<XChannel> = synchronized(lock) {
        // categoryCounts takes the lock again. JVM monitors are reentrant, so this nested lock
        // does not deadlock.
        readAcross(filesFor(context, scope, categoryId), offset, limit, ::readChannelRecord)
            .copy(counts = categoryCounts(context, scope))
    }

    /**
     * excludeCategoryIds so tem efeito quando categoryId e null ou "__all__".
     */
    fun readVod(
        context: Context,
        scope: String,
        categoryId: String?,
        offset: Int,
        limit: Int,
        excludeCategoryIds: Set<String> = emptySet()
    ): Page<XVod> = synchronized(lock) {
        readAcross(filesFor(context, scope, categoryId, excludeCategoryIds), offset, limit, ::readVodRecord)
            .copy(counts = categoryCounts(context, scope))
    }

    fun searchChannels(
        context: Context,
        scope: String,
        categoryId: String?,
        query: String,
        offset: Int,
        limit: Int
    ): Page<XChannel> = synchronized(lock) {
        searchAcross(
            filesFor(context, scope, categoryId),
            offset,
            limit,
            query,
            match = { it.name.contains(query, ignoreCase = true) },
            read = ::readChannelRecord
        ).copy(counts = categoryCounts(context, scope))
    }

    fun searchVod(
        context: Context,
        scope: String,
        categoryId: String?,
        query: String,
        offset: Int,
        limit: Int,
        excludeCategoryIds: Set<String> = emptySet()
    ): Page<XVod> = synchronized(lock) {
        searchAcross(
            filesFor(context, scope, categoryId, excludeCategoryIds),
            offset,
            limit,
            query,
            match = { it.name.contains(query, ignoreCase = true) },
            read = ::readVodRecord
        ).copy(counts = categoryCounts(context, scope))
    }

    /**
     * Resolve IDs de canais para objetos XChannel: itera todas as categorias de [scope]
     * e coleta os canais cujo `id` esta no conjunto pedido.
     */
    // Para assim que todos os ids desejados forem encontrados
    fun channelsByIds(context: Context, scope: String, ids: Set<Int>): List<XChannel> {
        // The cache check and the scan take the lock separately. Two threads with the same key may
        // both scan, and the later write to the cache wins.
        if (ids.isEmpty()) return emptyList()
        val cacheKey = "$scope|${ids.sorted().joinToString(",")}"
        synchronized(lock) { channelsByIdsCache[cacheKey] }?.let { return it }

        val result = ArrayList<XChannel>()
        val remaining = ids.toMutableSet()
        synchronized(lock) {
            val allFiles = filesFor(context, scope, selectedCategory = "__all__")
            for (file in allFiles) {
                // Stops only between files. The current file is read to its end even after every
                // id has been found.
                if (remaining.isEmpty()) break
                val (input, count, hasIcon) = openRecords(file) ?: continue
                try {
                    repeat(count) {
                        val ch = readChannelRecord(input, hasIcon)
                        // Removing the id keeps the first record found for it. The result follows
                        // file order, not the order of ids, and ids that are not found are simply
                        // absent.
                        if (ch.id in remaining) {
                            result.add(ch)
                            remaining.remove(ch.id)
                        }
                    }
                } catch (_: Exception) {
                } finally { runCatching { input.close() } }
            }
        }
        synchronized(lock) { channelsByIdsCache[cacheKey] = result }
        return result
    }

    // Cache proprio para vodByIds, mantendo a ordem dos ids pedidos
    fun vodByIds(context: Context, scope: String, ids: List<Int>): List<XVod> {
        if (ids.isEmpty()) return emptyList()
        val cacheKey = "$scope|${ids.joinToString(",")}"
        synchronized(lock) { vodByIdsCache[cacheKey] }?.let { return it }
        val result = HashMap<Int, XVod>()
        val wanted = ids.toSet()
        synchronized(lock) {
            val allFiles = filesFor(context, scope, selectedCategory = "__all__")
            for (file in allFiles) {
                // wanted is a set, so repeated ids in the request do not stop the early exit.
                if (result.size >= wanted.size) break
                val (input, count, hasIcon) = openRecords(file) ?: continue
                try {
                    repeat(count) {
                        val v = readVodRecord(input, hasIcon)
                        // A later record with the same id replaces an earlier one.
                        if (v.id in wanted) result[v.id] = v
                    }
                } catch (_: Exception) {
                } finally { runCatching { input.close() } }
            }
        }
        // Rebuilds the list in request order, keeping repeats and dropping ids that were not
        // found. Example: ids [7,3,7] with both ids found give [v7, v3, v7].
        val finalList = ids.mapNotNull { result[it] }
        synchronized(lock) { vodByIdsCache[cacheKey] = finalList }
        return finalList
    }

    /**
     * Busca sequencial pelo primeiro VOD com o [id] dado, em todas as categorias de [scope].
     */
    fun vodById(context: Context, scope: String, id: Int): XVod? = synchronized(lock) {
        for (file in filesFor(context, scope, selectedCategory = "__all__")) {
            val (input, count, hasIcon) = openRecords(file) ?: continue
            try {
                repeat(count) {
                    val v = readVodRecord(input, hasIcon)
                    // This returns from vodById itself, and the finally block still closes the
                    // stream. Results are not cached.
                    if (v.id == id) return v
                }
            } catch (_: Exception) {
            } finally { runCatching { input.close() } }
        }
        null
    }

    private fun filesFor(
        context: Context,
        scope: String,
        selectedCategory: String?,
        excludeCategoryIds: Set<String> = emptySet()
    ): List<File> {
        val dir = scopeDir(context, scope)
        // A named category maps straight to its hashed file without consulting the index, so
        // excludeCategoryIds has no effect here.
        if (selectedCategory != null && selectedCategory != "__all__") {
            // acesso direto ao arquivo da categoria
            val file = catFile(dir, selectedCategory)
            return if (file.isFile) listOf(file) else emptyList()
        }
        // "__all__": todas as categorias do indice, menos excludeCategoryIds
        val indexed = categoryCounts(context, scope).keys
        val allIds = indexed.filter { it !in excludeCategoryIds }
        // With an index, files follow index order and any file that no longer exists is dropped;
        // excluding every category gives no files. With no index, the fallback sorts by hashed
        // name, so the order no longer matches insertion order.
        return if (indexed.isNotEmpty()) {
            allIds.map { catFile(dir, it) }.filter { it.isFile }
        } else {
            // sem indice utilizavel: arquivos .bin do diretorio, ordenados por nome
            dir.listFiles()
                ?.filter { it.name != "index.bin" && it.name.endsWith(".bin") }
                ?.sortedBy { it.name }
                ?: emptyList()
        }
    }

    /**
     * Deletes every scope directory, staging ones included, and empties the counts map and both
     * caches.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            countsByScope.clear()
            channelsByIdsCache.clear()
            vodByIdsCache.clear()
            File(context.applicationContext.noBackupFilesDir, "stark_catalog_v2")
                .listFiles()
                ?.forEach { it.deleteRecursively() }
        }
    }
}
