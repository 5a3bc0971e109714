/*
 * Turns an XML layout stream into a tree of XmlElement values, optionally expanding template
 * references and always passing inherited attributes down the tree. Data flows from parseRaw,
 * which builds elements from pull-parser tags, through resolveTemplateReferences, which loads
 * referenced library files through the caller's openResource and applies their set and clone
 * edits, and then to applyParentInheritance. Each public parse runs inside timedParse, which
 * stores a ParseTiming in a thread-local. Deep helpers use it to record stage, element and
 * resource timings and to share a per-parse cache of parsed library files without passing it
 * around. The timing object is removed when the parse ends, even on failure, after its summaries
 * are written to the log.
 */
package com.example.autonica.xml

import android.os.SystemClock
import android.util.Log
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The only shared state is the id counter and the thread-local timing, so parses running on
 * different threads keep separate timings and caches.
 */
object XmlParser {
    private const val TIMING_TAG = "AUTONICA_XML_TIMING"
    /**
     * Source of parse ids; incrementAndGet makes the first id 1 and keeps ids distinct across
     * threads.
     */
    private val nextParseId = AtomicLong(0L)
    /**
     * Holds the ParseTiming of the parse running on this thread; it is null outside timedParse,
     * and every helper handles that by skipping timing and caching.
     */
    private val currentTiming = ThreadLocal<ParseTiming?>()

    /**
     * Parses a stream without template expansion, so src attributes stay plain attributes, and log
     * lines carry the fixed label "<asset:index.xml>" instead of a real path. onRestoreFlags
     * receives the restoreFlags found on page or index tags.
     */
    fun parse(
        inputStream: InputStream,
        onRestoreFlags: (List<String>) -> Unit = {}
    ): List<XmlElement> {
        return timedParse("<asset:index.xml>") { timing ->
            val raw = timing.measureStage("RAW_PARSE") {
                parseRaw(inputStream, "<asset:index.xml>", onRestoreFlags)
            }
            timing.measureStage("PARENT_INHERITANCE") { applyParentInheritance(raw) }
        }
    }

    /**
     * Full pipeline: sourcePath is the log label and appears in error messages, while template
     * files are opened through openResource with paths built by resolveRelativePath.
     */
    fun parse(
        inputStream: InputStream,
        sourcePath: String,
        openResource: (String) -> InputStream,
        onRestoreFlags: (List<String>) -> Unit = {}
    ): List<XmlElement> {
        return timedParse(sourcePath) { timing ->
            val normalizedSourcePath = timing.measureStage("NORMALIZE_SOURCE_PATH") {
                normalizePath(sourcePath)
            }
            val raw = timing.measureStage("RAW_PARSE") {
                parseRaw(inputStream, normalizedSourcePath, onRestoreFlags)
            }
            val withTemplates = timing.measureStage("TEMPLATE_RESOLUTION") {
                // Starts with an empty reference stack; each src expansion extends a copy with its
                // file#template key, so cycles across files are caught.
                resolveTemplateReferences(
                    elements = raw,
                    sourcePath = normalizedSourcePath,
                    openResource = openResource,
                    referenceStack = linkedSetOf()
                )
            }
            // Inheritance runs after template expansion, so attributes merged in from templates
            // are also passed down to children, including children supplied by templates.
            timing.measureStage("PARENT_INHERITANCE") { applyParentInheritance(withTemplates) }
        }
    }

    /**
     * Resolves each element of a sibling list independently and keeps their order; all siblings
     * share the same reference stack, which is only read here and is copied before being extended.
     */
    private fun resolveTemplateReferences(
        elements: List<XmlElement>,
        sourcePath: String,
        openResource: (String) -> InputStream,
        referenceStack: LinkedHashSet<String>
    ): List<XmlElement> {
        return elements.map { element ->
            resolveTemplateReference(element, sourcePath, openResource, referenceStack)
        }
    }

    /**
     * Wraps the real resolution in a timer and records it as RESOLVE_ELEMENT even when it throws.
     * Because resolution recurses, the time recorded for a parent includes that of its
     * descendants. It is kept out of the per-type element summary, so raw parse counts are not
     * mixed with these.
     */
    private fun resolveTemplateReference(
        element: XmlElement,
        sourcePath: String,
        openResource: (String) -> InputStream,
        referenceStack: LinkedHashSet<String>
    ): XmlElement {
        val timing = currentTiming.get()
        val startedNanos = SystemClock.elapsedRealtimeNanos()
        try {
            return resolveTemplateReferenceMeasured(
                element = element,
                sourcePath = sourcePath,
                openResource = openResource,
                referenceStack = referenceStack
            )
        } finally {
            timing?.recordElement(
                type = element.type,
                name = element.attributes["name"] ?: element.attributes["id"],
                operation = "RESOLVE_ELEMENT",
                durationNanos = SystemClock.elapsedRealtimeNanos() - startedNanos,
                includeInElementSummary = false,
                operationXml = sourcePath
            )
        }
    }

    private fun resolveTemplateReferenceMeasured(
        element: XmlElement,
        sourcePath: String,
        openResource: (String) -> InputStream,
        referenceStack: LinkedHashSet<String>
    ): XmlElement {
        // An element without a usable src keeps its own content, and only its children are
        // visited, since templates may be referenced at any depth.
        val srcValue = element.attributes["src"]?.trim().orEmpty()
        if (srcValue.isEmpty()) {
            return element.copy(
                children = resolveTemplateReferences(
                    elements = element.children,
                    sourcePath = sourcePath,
                    openResource = openResource,
                    referenceStack = referenceStack
                )
            )
        }

        // src may list several references separated by commas. Empty items from stray commas are
        // dropped, but a src made only of commas and spaces is an error.
        val templateReferences = srcValue
            .split(',')
            .map { item -> item.trim() }
            .filter { item -> item.isNotEmpty() }
        if (templateReferences.isEmpty()) {
            throw IllegalArgumentException("Empty template src in '$sourcePath'")
        }

        // Templates are merged left to right: for "a.xml/x, a.xml/y", attributes of y overwrite
        // those of x with the same key, and the children of y follow those of x. The name and src
        // of a template are never copied to the instance.
        var mergedAttributes = emptyMap<String, String>()
        var mergedChildren = emptyList<XmlElement>()
        templateReferences.forEach { templateSrc ->
            val reference = parseTemplateReference(
                src = templateSrc,
                sourcePath = sourcePath
            )
            // The key combines the normalized file path and the entry name, for example
            // "page/a.xml#button", and is the unit of cycle detection.
            val referenceKey = "${reference.filePath}#${reference.templateName}"
            if (referenceStack.contains(referenceKey)) {
                val cycle = (referenceStack.toList() + referenceKey).joinToString(" -> ")
                throw IllegalArgumentException("Cyclic XML template reference: $cycle")
            }

            // A copy is extended, so sibling references in this list, which are not nested in each
            // other, never see each other's keys.
            val nestedStack = LinkedHashSet(referenceStack).apply { add(referenceKey) }
            // Any failure while opening or parsing the library file is rethrown with the src item
            // and the referencing path attached, and the original exception is kept as the cause.
            val libraryRoots = try {
                loadLibraryRoots(
                    resourcePath = reference.filePath,
                    openResource = openResource
                )
            } catch (e: Exception) {
                throw IllegalArgumentException(
                    "src='$templateSrc' from '$sourcePath': ${e.message ?: e.javaClass.simpleName}",
                    e
                )
            }

            val template = measureCurrentStage("RESOLVE_LIBRARY_ENTRY") {
                resolveLibraryEntry(
                    libraryRoots = libraryRoots,
                    entryName = reference.templateName,
                    libraryPath = reference.filePath,
                    sourcePath = sourcePath,
                    openResource = openResource,
                    referenceStack = nestedStack,
                    variantStack = linkedSetOf()
                )
            }
            mergedAttributes = mergedAttributes + template.attributes.filterKeys {
                it != "name" && it != "src"
            }
            // Copies give each instance freshly built attribute maps and child lists, apart from
            // the entries held in the per-parse library cache.
            mergedChildren = mergedChildren + template.children.map { child -> deepCloneElement(child) }
        }

        // The instance's own attributes, except src, are then laid over the merged template ones,
        // so they win. A text value follows the prepend rule of mergeSetAttribute: template text
        // "B" and instance text "A" give "A,B".
        mergedAttributes = (element.attributes - "src").entries.fold(
            initial = mergedAttributes
        ) { attributes, (key, value) ->
            attributes + (key to mergeSetAttribute(key, attributes[key], value))
        }

        // Coordinates are recomputed from the merged attributes because a template may supply x,
        // y, width or height that the instance omits.
        val instanceElement = element.copy(
            type = element.type,
            x = mergedAttributes["x"].percentToFloat(),
            y = mergedAttributes["y"].percentToFloat(),
            width = mergedAttributes["width"].percentToFloat(),
            height = mergedAttributes["height"].percentToFloat(),
            attributes = mergedAttributes,
            children = mergedChildren
        )
        // The set and clone children of the instance are edits to the template content, not
        // children of their own, and they are applied in that order. A set can therefore rename an
        // element before a clone targets the new name.
        val instanceSets = element.children.filter { child -> child.type == "set" }
        val withInstanceSets = measureCurrentStage("APPLY_INSTANCE_SETS") {
            applySets(
                roots = listOf(instanceElement),
                setElements = instanceSets,
                includePath = "$sourcePath#$srcValue",
                sourcePath = sourcePath
            )
        }
        // Elements added by clones are first resolved for templates with the caller's stack, since
        // they may hold src references themselves.
        val instanceClones = element.children.filter { child -> child.type == "clone" }
            .map { clone ->
                clone.copy(
                    children = resolveTemplateReferences(
                        elements = clone.children,
                        sourcePath = sourcePath,
                        openResource = openResource,
                        referenceStack = referenceStack
                    )
                )
            }
        val withInstanceClones = measureCurrentStage("APPLY_INSTANCE_CLONES") {
            applyClones(
                roots = withInstanceSets,
                cloneElements = instanceClones,
                includePath = "$sourcePath#$srcValue",
                sourcePath = sourcePath
            )
        }
        // Only a clone whose target is the instance root itself can change the count, because the
        // root is then replaced by all its clones. Two clones of the root give two roots, which is
        // rejected here.
        if (withInstanceClones.size != 1) {
            throw IllegalArgumentException(
                "src='$srcValue' from '$sourcePath' produced ${withInstanceClones.size} root elements"
            )
        }

        // The remaining children of the instance are its own content; they are resolved and
        // appended after the template children, so template content comes first.
        val ownChildren = element.children
            .filter { child -> child.type != "set" && child.type != "clone" }
        val resolvedOwnChildren = resolveTemplateReferences(
            elements = ownChildren,
            sourcePath = sourcePath,
            openResource = openResource,
            referenceStack = referenceStack
        )

        val resolvedElement = withInstanceClones.first()
        // The type stays the instance's tag even if a clone replaced the root, and src is dropped
        // so the result carries no reference.
        return resolvedElement.copy(
            type = element.type,
            attributes = resolvedElement.attributes.filterKeys { it != "src" },
            children = resolvedElement.children + resolvedOwnChildren
        )
    }

    /**
     * Splits "file.xml/templateName" at the last ".xml/", compared case-insensitively, after
     * turning backslashes into slashes. For "lib.xml/button" the file is "lib.xml", resolved to
     * "page/lib.xml", and the template is "button". "lib.xml/a/b" is rejected because the name may
     * not contain '/'.
     */
    private fun parseTemplateReference(src: String, sourcePath: String): TemplateReference {
        val normalizedSrc = src.trim().replace('\\', '/')
        val xmlMarker = normalizedSrc.lastIndexOf(".xml/", ignoreCase = true)
        if (xmlMarker < 0) {
            throw IllegalArgumentException(
                "Invalid template src='$src'. Expected format: file.xml/templateName"
            )
        }

        val filePath = normalizedSrc.substring(0, xmlMarker + ".xml".length)
        val templateName = normalizedSrc.substring(xmlMarker + ".xml/".length).trim()
        if (templateName.isEmpty() || templateName.contains('/')) {
            throw IllegalArgumentException("Invalid template name in src='$src'")
        }

        return TemplateReference(
            filePath = resolveRelativePath(sourcePath = sourcePath, includePath = filePath),
            templateName = templateName
        )
    }

    private data class TemplateReference(
        val filePath: String,
        val templateName: String
    )

    /**
     * Returns the top-level elements of a library file. The cache lives in the current
     * ParseTiming, so within one parse call a second reference to the same normalized path is
     * recorded as a cache hit with zero duration. With no timing on the thread, the file is read
     * every time.
     */
    private fun loadLibraryRoots(
        resourcePath: String,
        openResource: (String) -> InputStream
    ): List<XmlElement> {
        val timing = currentTiming.get()
        timing?.parsedLibraryCache?.get(resourcePath)?.let {
            timing.recordResource(resourcePath, "TEMPLATE_CACHE_HIT", 0L)
            return it
        }

        val openStartedNanos = SystemClock.elapsedRealtimeNanos()
        /**
         * Opening is timed separately from parsing, so slow resource access and slow XML can be
         * told apart in the log.
         */
        val input = openResource(resourcePath)
        timingResource(resourcePath, "OPEN_RESOURCE", openStartedNanos)

        /**
         * use closes the stream whether or not parsing succeeds. restoreFlags on library files are
         * not reported, because no callback is passed.
         */
        val parsedLibrary = input.use { stream ->
            val parseStartedNanos = SystemClock.elapsedRealtimeNanos()
            try {
                parseRaw(stream, resourcePath)
            } finally {
                timingResource(resourcePath, "PARSE_TEMPLATE_RAW", parseStartedNanos)
            }
        }
        /**
         * Only successful parses are stored, since a parse that throws never reaches this line.
         */
        timing?.parsedLibraryCache?.put(resourcePath, parsedLibrary)
        return parsedLibrary
    }

    /**
     * Finds the single top-level entry named entryName in a library and returns it fully expanded.
     * An entry of any other type is resolved like an ordinary element, so it may use
     * file-qualified src references. A "template" entry is a variant: its src names another entry
     * in the same library, which is resolved first, and then the variant's sets, clones and
     * attribute overrides are applied to it.
     */
    private fun resolveLibraryEntry(
        libraryRoots: List<XmlElement>,
        entryName: String,
        libraryPath: String,
        sourcePath: String,
        openResource: (String) -> InputStream,
        referenceStack: LinkedHashSet<String>,
        variantStack: LinkedHashSet<String>
    ): XmlElement {
        // Names are matched exactly and only against top-level elements; nested elements are never
        // entries.
        val matches = libraryRoots.filter { root -> root.attributes["name"] == entryName }
        if (matches.isEmpty()) {
            throw IllegalArgumentException(
                "template '$entryName' not found in '$libraryPath'"
            )
        }
        if (matches.size > 1) {
            throw IllegalArgumentException(
                "template '$entryName' is not unique in '$libraryPath'"
            )
        }

        val root = matches.first()
        // Here the library path takes the place of sourcePath, so errors inside the entry name the
        // library file.
        if (root.type != "template") {
            return resolveTemplateReference(
                element = root,
                sourcePath = libraryPath,
                openResource = openResource,
                referenceStack = referenceStack
            )
        }

        val parentSrc = root.attributes["src"]?.trim().orEmpty()
        if (parentSrc.isEmpty()) {
            throw IllegalArgumentException(
                "template '$entryName${libraryPath}' has no src"
            )
        }
        // variantStack tracks entry names within this one library: variant a with src b and
        // variant b with src a fail with "a -> b -> a". It is separate from referenceStack, which
        // tracks file-qualified references.
        if (variantStack.contains(entryName)) {
            val cycle = (variantStack.toList() + entryName).joinToString(" -> ")
            throw IllegalArgumentException(
                "Cyclic XML template inheritance in '$libraryPath': $cycle"
            )
        }

        val nextVariantStack = LinkedHashSet(variantStack).apply { add(entryName) }
        val parent = resolveLibraryEntry(
            libraryRoots = libraryRoots,
            entryName = parentSrc,
            libraryPath = libraryPath,
            sourcePath = sourcePath,
            openResource = openResource,
            referenceStack = referenceStack,
            variantStack = nextVariantStack
        )
        // Sets are applied before clones, as for instances, so clones see elements already
        // renamed.
        val setApplied = applySets(
            roots = listOf(parent),
            setElements = root.children.filter { child -> child.type == "set" },
            includePath = "$libraryPath#$entryName",
            sourcePath = sourcePath
        )
        // Elements that a clone adds may reference templates themselves, relative to the library.
        val cloned = applyClones(
            roots = setApplied,
            cloneElements = root.children.filter { child -> child.type == "clone" }
                .map { clone ->
                    clone.copy(
                        children = resolveTemplateReferences(
                            elements = clone.children,
                            sourcePath = libraryPath,
                            openResource = openResource,
                            referenceStack = referenceStack
                        )
                    )
                },
            includePath = "$libraryPath#$entryName",
            sourcePath = sourcePath
        )
        // A clone that targets the parent's root can replace it with several elements, but a
        // variant must still produce exactly one.
        if (cloned.size != 1) {
            throw IllegalArgumentException(
                "template '$entryName${libraryPath}' produced ${cloned.size} root elements"
            )
        }

        // The variant's attributes, except name and src, override the parent's; the result keeps
        // the parent entry's name, since name is not among the overrides.
        val overrides = root.attributes.filterKeys { it != "name" && it != "src" }
        return applyOverrides(cloned.first(), overrides)
    }

    /**
     * Applies set edits one after another, each on the result of the previous one. Each set must
     * name exactly one element anywhere in the trees. Its attributes other than name and newName
     * are written to that element, and newName, when given, replaces the element's name. For
     * example, set name="title" newName="header" color="red" gives the single "title" element the
     * name "header" and color "red".
     */
    private fun applySets(
        roots: List<XmlElement>,
        setElements: List<XmlElement>,
        includePath: String,
        sourcePath: String
    ): List<XmlElement> {
        return setElements.fold(roots) { currentRoots, setElement ->
            val targetName = setElement.attributes["name"]?.trim().orEmpty()
            if (targetName.isEmpty()) {
                throw IllegalArgumentException(
                    "set without name in include '$includePath' from '$sourcePath'"
                )
            }
            // Counting across all roots and depths makes both a missing and an ambiguous target an
            // error, instead of a silent no-op or an edit of several elements.
            val matchCount = countElementsByName(currentRoots, targetName)
            if (matchCount == 0) {
                throw IllegalArgumentException(
                    "set name='$targetName' not found in include '$includePath' from '$sourcePath'"
                )
            }
            if (matchCount > 1) {
                throw IllegalArgumentException(
                    "set name='$targetName' is not unique in include '$includePath' from '$sourcePath'"
                )
            }

            val newName = setElement.attributes["newName"]?.trim().orEmpty()
            val updates = setElement.attributes
                .filterKeys { it != "name" && it != "newName" }
                .let { attributes ->
                    if (newName.isEmpty()) attributes else attributes + ("name" to newName)
                }
            currentRoots.map { root -> applySetToTree(root, targetName, updates) }
        }
    }

    /**
     * Validates all clone edits before changing anything. Each needs a name and a newName,
     * newNames must be distinct within this call, and every target name must match exactly one
     * element. Several clones may share a target; they are grouped in their original order.
     */
    private fun applyClones(
        roots: List<XmlElement>,
        cloneElements: List<XmlElement>,
        includePath: String,
        sourcePath: String
    ): List<XmlElement> {
        // With nothing to clone, the roots are returned without rebuilding.
        if (cloneElements.isEmpty()) return roots

        // Insertion order is kept, so the clones of one target expand in their document order.
        val clonesByTarget = linkedMapOf<String, MutableList<XmlElement>>()
        val newNames = linkedSetOf<String>()
        cloneElements.forEach { cloneElement ->
            val targetName = cloneElement.attributes["name"]?.trim().orEmpty()
            if (targetName.isEmpty()) {
                throw IllegalArgumentException(
                    "clone without name in include '$includePath' from '$sourcePath'"
                )
            }

            val newName = cloneElement.attributes["newName"]?.trim().orEmpty()
            if (newName.isEmpty()) {
                throw IllegalArgumentException(
                    "clone name='$targetName' without newName in include '$includePath' from '$sourcePath'"
                )
            }
            if (!newNames.add(newName)) {
                throw IllegalArgumentException(
                    "clone newName='$newName' is duplicated in include '$includePath' from '$sourcePath'"
                )
            }
            clonesByTarget.getOrPut(targetName) { mutableListOf() }.add(cloneElement)
        }

        clonesByTarget.keys.forEach { targetName ->
            val matchCount = countElementsByName(roots, targetName)
            if (matchCount == 0) {
                throw IllegalArgumentException(
                    "clone name='$targetName' not found in include '$includePath' from '$sourcePath'"
                )
            }
            if (matchCount > 1) {
                throw IllegalArgumentException(
                    "clone name='$targetName' is not unique in include '$includePath' from '$sourcePath'"
                )
            }
        }

        return replaceCloneTemplates(roots, clonesByTarget)
    }

    /**
     * Rebuilds the trees with each target element replaced, at its position, by its clones: for
     * target "row" with clones "r1" and "r2", siblings [a, row, b] become [a, r1, r2, b]. The
     * target itself is not kept, and its children are not searched further, because the clones are
     * built from them.
     */
    private fun replaceCloneTemplates(
        elements: List<XmlElement>,
        clonesByTarget: Map<String, List<XmlElement>>
    ): List<XmlElement> {
        val result = mutableListOf<XmlElement>()
        elements.forEach { element ->
            val clones = element.attributes["name"]?.let { name -> clonesByTarget[name] }
            if (clones != null) {
                clones.forEach { cloneElement ->
                    result += createClone(element, cloneElement)
                }
            } else {
                result += element.copy(
                    children = replaceCloneTemplates(element.children, clonesByTarget)
                )
            }
        }
        return result
    }

    /**
     * Builds one clone from the source's attributes, with name set to newName and the clone's
     * other attributes merged in by mergeSetAttribute. Its children are the source's children
     * followed by the clone element's own children. Coordinates are recomputed because the clone
     * may move or resize the copy.
     */
    private fun createClone(
        source: XmlElement,
        cloneElement: XmlElement
    ): XmlElement {
        val newName = cloneElement.attributes["newName"]?.trim().orEmpty()
        val baseAttributes = deepCloneElement(source).attributes + ("name" to newName)
        val attributes = cloneElement.attributes
            .filterKeys { it != "name" && it != "newName" }
            .entries
            .fold(baseAttributes) { result, (key, value) ->
                result + (key to mergeSetAttribute(key, result[key], value))
            }
        val source = deepCloneElement(source)
        return source.copy(
            x = attributes["x"].percentToFloat(),
            y = attributes["y"].percentToFloat(),
            width = attributes["width"].percentToFloat(),
            height = attributes["height"].percentToFloat(),
            attributes = attributes,
            children = source.children + cloneElement.children
        )
    }

    /**
     * Rebuilds the element and its whole subtree with newly created attribute maps and child
     * lists.
     */
    private fun deepCloneElement(element: XmlElement): XmlElement {
        return element.copy(
            attributes = element.attributes.toMap(),
            children = element.children.map { child -> deepCloneElement(child) }
        )
    }

    /**
     * Counts matches in the whole subtree of each element, the element itself included.
     */
    private fun countElementsByName(elements: List<XmlElement>, name: String): Int {
        return elements.sumOf { element ->
            (if (element.attributes["name"] == name) 1 else 0) + countElementsByName(element.children, name)
        }
    }

    /**
     * Walks the whole tree, children first, and applies updates only to an element whose name
     * equals targetName; callers have already checked that there is exactly one. Coordinates are
     * recalculated from the updated attributes.
     */
    private fun applySetToTree(
        element: XmlElement,
        targetName: String,
        updates: Map<String, String>
    ): XmlElement {
        val children = element.children.map { child ->
            applySetToTree(child, targetName, updates)
        }
        if (element.attributes["name"] != targetName) {
            return element.copy(children = children)
        }

        val attributes = updates.entries.fold(element.attributes) { result, (key, value) ->
            result + (key to mergeSetAttribute(key, result[key], value))
        }
        return element.copy(
            x = attributes["x"].percentToFloat(),
            y = attributes["y"].percentToFloat(),
            width = attributes["width"].percentToFloat(),
            height = attributes["height"].percentToFloat(),
            attributes = attributes,
            children = children
        )
    }

    // A "text" value without a comma is prepended to the existing text instead of replacing it.
    private fun mergeSetAttribute(key: String, oldValue: String?, newValue: String): String {
        // For example, old text "World" and new "Hello" give "Hello,World", while new "Hi,There"
        // replaces it. Any other key, or text with no old value, simply takes the new value.
        return if (key == "text" && oldValue != null && !newValue.contains(",")) {
            "$newValue,$oldValue"
        } else {
            newValue
        }
    }

    /**
     * Lays a template variant's overrides over an element's attributes, using the same text rule
     * as set edits; children are kept as they are.
     */
    private fun applyOverrides(
        element: XmlElement,
        overrides: Map<String, String>
    ): XmlElement {
        val attributes = overrides.entries.fold(element.attributes) { result, (key, value) ->
            result + (key to mergeSetAttribute(key, result[key], value))
        }
        return element.copy(
            x = attributes["x"].percentToFloat(),
            y = attributes["y"].percentToFloat(),
            width = attributes["width"].percentToFloat(),
            height = attributes["height"].percentToFloat(),
            attributes = attributes
        )
    }

    /**
     * Mutable holder for an element whose end tag has not been read yet. Children are appended as
     * they close, and build copies them into the finished element.
     */
    private data class ElementBuilder(
        val type: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val attributes: Map<String, String>,
        val children: MutableList<XmlElement> = mutableListOf()
    ) {
        fun build(): XmlElement = XmlElement(type, x, y, width, height, attributes, children.toList())
    }

    /**
     * Collects the timings of one parse call and writes them to the log at the end. Stage,
     * per-type, per-type-and-operation and per-resource statistics are kept in insertion-ordered
     * maps, so summaries appear in first-seen order. It also owns the library cache, which
     * therefore lives exactly as long as one parse.
     */
    private class ParseTiming(
        private val parseId: Long,
        private val xml: String
    ) {
        private val startedNanos = SystemClock.elapsedRealtimeNanos()
        private val stages = linkedMapOf<String, TimingStats>()
        private val elements = linkedMapOf<String, TimingStats>()
        private val elementOperations = linkedMapOf<Pair<String, String>, TimingStats>()
        private val resources = linkedMapOf<Pair<String, String>, TimingStats>()
        val parsedLibraryCache = mutableMapOf<String, List<XmlElement>>()
        /**
         * Counts every pull-parser event handled in parseRaw, text and whitespace included, across
         * the main file and all library files.
         */
        var nodeCount = 0
        /**
         * Counts start tags that became elements; root container tags are not included.
         */
        var elementCount = 0

        /**
         * Times block and records it even if block throws. Nested stages with the same name each
         * count, so the total of a recursive stage can exceed wall time.
         */
        fun <T> measureStage(operation: String, block: () -> T): T {
            val startedNanos = SystemClock.elapsedRealtimeNanos()
            return try {
                block()
            } finally {
                recordStage(operation, SystemClock.elapsedRealtimeNanos() - startedNanos)
            }
        }

        fun recordStage(operation: String, durationNanos: Long) {
            add(stages.getOrPut(operation) { TimingStats() }, durationNanos)
        }

        /**
         * The per-type summary takes only calls with includeInElementSummary, and its count rises
         * only when incrementElementCount is set. Start tags add one to the count and their time,
         * while end tags add time only, so count equals elements and the total covers both tags.
         * Every call also goes into the per-type-and-operation table and may log a slow-operation
         * line.
         */
        fun recordElement(
            type: String,
            name: String?,
            operation: String,
            durationNanos: Long,
            includeInElementSummary: Boolean,
            incrementElementCount: Boolean = false,
            operationXml: String = xml
        ) {
            if (includeInElementSummary) {
                add(
                    elements.getOrPut(type) { TimingStats() },
                    durationNanos,
                    incrementCount = incrementElementCount
                )
            }
            add(elementOperations.getOrPut(type to operation) { TimingStats() }, durationNanos)
            slow(operationXml, operation, type, name, durationNanos)
        }

        fun recordResource(resource: String, operation: String, durationNanos: Long) {
            add(resources.getOrPut(resource to operation) { TimingStats() }, durationNanos)
            // The threshold of 20_000_000 ns is 20 ms; a duration of 25_000_000 ns logs
            // durationMs=25.000.
            if (durationNanos >= SLOW_OPERATION_NANOS) {
                log("SLOW_OPERATION operation=$operation resource=\"$resource\" durationMs=${ms(durationNanos)}")
            }
        }

        fun slow(
            operationXml: String,
            operation: String,
            type: String,
            name: String?,
            durationNanos: Long
        ) {
            if (durationNanos >= SLOW_OPERATION_NANOS) {
                log(
                    "SLOW_OPERATION operationXml=\"$operationXml\" operation=$operation type=$type " +
                        "name=\"${name.orEmpty()}\" durationMs=${ms(durationNanos)}"
                )
            }
        }

        /**
         * Logs all summaries after the parse, then PARSE_END with the counters and the time since
         * this object was created.
         */
        fun finish() {
            val totalNanos = SystemClock.elapsedRealtimeNanos() - startedNanos
            stages.forEach { (operation, stats) ->
                log("STAGE_SUMMARY operation=$operation ${stats.text()}")
            }
            elements.forEach { (type, stats) ->
                log("ELEMENT_SUMMARY type=$type ${stats.text()}")
            }
            elementOperations.forEach { (key, stats) ->
                log("ELEMENT_OPERATION_SUMMARY type=${key.first} operation=${key.second} ${stats.text()}")
            }
            resources.forEach { (key, stats) ->
                log("RESOURCE_SUMMARY resource=\"${key.first}\" operation=${key.second} ${stats.text()}")
            }
            log("PARSE_END nodes=$nodeCount elements=$elementCount durationMs=${ms(totalNanos)}")
        }

        /**
         * Every line carries the parse id and label, so interleaved parses from several threads
         * can be told apart.
         */
        fun log(message: String) {
            Log.i(TIMING_TAG, "parseId=$parseId xml=\"$xml\" $message")
        }

        /**
         * maxNanos keeps the largest single duration; the count is skipped only for end-tag
         * element summaries.
         */
        private fun add(stats: TimingStats, durationNanos: Long, incrementCount: Boolean = true) {
            if (incrementCount) stats.count += 1
            stats.totalNanos += durationNanos
            stats.maxNanos = maxOf(stats.maxNanos, durationNanos)
        }

        private fun TimingStats.text(): String {
            return "count=$count totalMs=${ms(totalNanos)} maxMs=${ms(maxNanos)}"
        }

        /**
         * Locale.US keeps the decimal separator a dot whatever the device locale; 1_234_567 ns
         * prints as "1.235".
         */
        private fun ms(nanos: Long): String = "%.3f".format(Locale.US, nanos / 1_000_000.0)
    }

    private data class TimingStats(
        var count: Int = 0,
        var totalNanos: Long = 0L,
        var maxNanos: Long = 0L
    )

    /**
     * Sets the thread-local timing for the duration of block and clears it in finally. A failing
     * parse therefore still logs its summaries and leaves no timing or cache on the thread.
     */
    private fun timedParse(
        xml: String,
        block: (ParseTiming) -> List<XmlElement>
    ): List<XmlElement> {
        val timing = ParseTiming(
            parseId = nextParseId.incrementAndGet(),
            xml = xml
        )
        currentTiming.set(timing)
        timing.log("PARSE_BEGIN")
        try {
            return block(timing)
        } finally {
            timing.finish()
            currentTiming.remove()
        }
    }

    /**
     * Measures on the current parse's timing if there is one; otherwise it just runs the block.
     */
    private fun <T> measureCurrentStage(operation: String, block: () -> T): T {
        val timing = currentTiming.get() ?: return block()
        return timing.measureStage(operation, block)
    }

    /**
     * Builds element trees with a stack of open builders. A start tag pushes a builder, and the
     * matching end tag pops it and attaches the built element to the new top, or to the result
     * list when nothing is open. page, index and templates tags produce no element, so their
     * children come out as roots. Text content is not kept; only tag names and attributes are.
     */
    private fun parseRaw(
        inputStream: InputStream,
        diagnosticXml: String,
        onRestoreFlags: (List<String>) -> Unit = {}
    ): List<XmlElement> {
        val timing = currentTiming.get()
        val roots = mutableListOf<XmlElement>()
        val elementStack = ArrayDeque<ElementBuilder>()

        val setupStartedNanos = SystemClock.elapsedRealtimeNanos()
        // A new pull parser is created for each call, and the input is read as UTF-8.
        val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser().apply {
            setInput(inputStream, "UTF-8")
        }
        val setupDuration = SystemClock.elapsedRealtimeNanos() - setupStartedNanos
        timing?.recordStage("RAW_PARSER_CREATE_SETUP", setupDuration)

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            timing?.let { it.nodeCount += 1 }

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val startedNanos = SystemClock.elapsedRealtimeNanos()
                    val tag = parser.name
                    // restoreFlags="a, b,,a" yields ["a", "b"] after trimming, dropping empties
                    // and removing duplicates. The callback runs once for each page or index tag
                    // that has at least one flag.
                    if (tag == "page" || tag == "index") {
                        val flags = parser.getAttributeValue(null, "restoreFlags")
                            ?.split(',')
                            ?.map { it.trim() }
                            ?.filter { it.isNotEmpty() }
                            ?.distinct()
                            .orEmpty()
                        if (flags.isNotEmpty()) {
                            onRestoreFlags(flags)
                        }
                    }
                    if (tag == "page" || tag == "index" || tag == "templates") {
                        // Root containers are not turned into elements.
                    } else {
                        // All attributes are copied by name as strings, and coordinates are then
                        // derived from them.
                        val attributes = mutableMapOf<String, String>()
                        for (index in 0 until parser.attributeCount) {
                            attributes[parser.getAttributeName(index)] = parser.getAttributeValue(index)
                        }
                        val builder = ElementBuilder(
                            type = tag,
                            x = attributes["x"].percentToFloat(),
                            y = attributes["y"].percentToFloat(),
                            width = attributes["width"].percentToFloat(),
                            height = attributes["height"].percentToFloat(),
                            attributes = attributes
                        )
                        elementStack.addLast(builder)
                        timing?.let { it.elementCount += 1 }
                        timing?.recordElement(
                            type = tag,
                            name = attributes["name"] ?: attributes["id"],
                            operation = "RAW_START_TAG",
                            durationNanos = SystemClock.elapsedRealtimeNanos() - startedNanos,
                            includeInElementSummary = true,
                            incrementElementCount = true,
                            operationXml = diagnosticXml
                        )
                    }
                }

                XmlPullParser.END_TAG -> {
                    val startedNanos = SystemClock.elapsedRealtimeNanos()
                    val tag = parser.name
                    // End tags of root containers, and stray end tags with no open builder, are
                    // ignored, so the stack only pops builders that this loop pushed.
                    if (tag == "page" || tag == "index" || tag == "templates") {
                        // Root container has no matching ElementBuilder.
                    } else if (elementStack.isEmpty()) {
                        // Unmatched end tag: nothing to close.
                    } else {
                        val completed = elementStack.removeLast().build()
                        timing?.recordElement(
                            type = completed.type,
                            name = completed.attributes["name"] ?: completed.attributes["id"],
                            operation = "RAW_END_TAG",
                            durationNanos = SystemClock.elapsedRealtimeNanos() - startedNanos,
                            includeInElementSummary = true,
                            operationXml = diagnosticXml
                        )
                        if (elementStack.isNotEmpty()) {
                            elementStack.last().children += completed
                        } else {
                            roots += completed
                        }
                    }
                }
            }

            // Time spent reading the next event is recorded as its own stage and may be logged as
            // slow. Malformed XML surfaces here as an exception thrown by the parser.
            val eventStartedNanos = SystemClock.elapsedRealtimeNanos()
            eventType = parser.next()
            val eventDuration = SystemClock.elapsedRealtimeNanos() - eventStartedNanos
            timing?.recordStage("RAW_NEXT_EVENT", eventDuration)
            timing?.slow(
                operationXml = diagnosticXml,
                operation = "RAW_NEXT_EVENT",
                type = "xml_event",
                name = null,
                durationNanos = eventDuration
            )
        }

        return roots
    }

    private fun timingResource(resource: String, operation: String, startedNanos: Long) {
        currentTiming.get()?.recordResource(
            resource = resource,
            operation = operation,
            durationNanos = SystemClock.elapsedRealtimeNanos() - startedNanos
        )
    }

    /**
     * Maps an include path to a resource path. A leading '/' means relative to the resource root;
     * any other path is placed under "page/" unless it already starts with that, ignoring case.
     * "widgets.xml" becomes "page/widgets.xml", "/common/a.xml" becomes "common/a.xml", and
     * "page/../x.xml" becomes "x.xml". The result depends on includePath alone.
     */
    private fun resolveRelativePath(sourcePath: String, includePath: String): String {
        val include = includePath.trim().replace('\\', '/')
        val candidate = if (include.startsWith("/")) {
            include.trimStart('/')
        } else {
            if (include.startsWith("page/", ignoreCase = true)) {
                include
            } else {
                "page/$include"
            }
        }
        return normalizePath(candidate)
    }

    /**
     * Collapses empty, "." and ".." segments, so "page//a/./../b.xml" gives "page/b.xml". A ".."
     * with nothing left to remove, as in "../b.xml", is an error, and so is a path with no
     * segments left.
     */
    private fun normalizePath(path: String): String {
        val parts = path.trim().replace('\\', '/').trimStart('/')
            .split('/')
            .filter { it.isNotEmpty() }
        val normalized = mutableListOf<String>()
        parts.forEach { part ->
            when (part) {
                "." -> Unit
                ".." -> if (normalized.isEmpty()) {
                    throw IllegalArgumentException("Invalid XML path: $path")
                } else {
                    normalized.removeAt(normalized.lastIndex)
                }
                else -> normalized += part
            }
        }
        if (normalized.isEmpty()) {
            throw IllegalArgumentException("Empty XML path")
        }
        return normalized.joinToString("/")
    }

    /**
     * Passes attributes down the tree. Each element receives its parent's effective attributes
     * except name, src and the four geometry keys, and its own attributes win. Because the merged
     * map is passed on, a color set on a grandparent reaches every descendant that does not set
     * its own.
     */
    private fun applyParentInheritance(
        elements: List<XmlElement>,
        parentAttributes: Map<String, String> = emptyMap()
    ): List<XmlElement> {
        return elements.map { element ->
            val inherited = parentAttributes.filterKeys {
                it != "name" && it != "src" && it != "x" && it != "y" && it != "width" && it != "height"
            }
            val attrs = inherited + element.attributes
            element.copy(
                x = attrs["x"].percentToFloat(),
                y = attrs["y"].percentToFloat(),
                width = attrs["width"].percentToFloat(),
                height = attrs["height"].percentToFloat(),
                attributes = attrs,
                children = applyParentInheritance(element.children, attrs)
            )
        }
    }

    /**
     * Reads a layout value as a fraction of 100 whether or not it ends in '%'. "50%" and "50" both
     * give 0.5, while null, blank or unparsable text gives 0.
     */
    private fun String?.percentToFloat(): Float {
        if (this.isNullOrBlank()) return 0f
        return this.trim().removeSuffix("%").trim().toFloatOrNull()?.div(100f) ?: 0f
    }

    /**
     * Timed operations at or above this 20 ms threshold are logged as SLOW_OPERATION lines.
     */
    private const val SLOW_OPERATION_NANOS = 20_000_000L
}
