package app.logging

import timber.log.Timber

/** Obtain a logger for collection events using an optional tag. */
fun Timber.Forest.collectionLogger(tag: String?): Logger2 =
    LoggerRegistry.getLogger(TopicNames.collectionTopic(tag))

/** Obtain a logger for inventory events using an optional tag. */
fun Timber.Forest.inventoryLogger(tag: String? = null): Logger2 =
    LoggerRegistry.getLogger(TopicNames.inventoryTopic(tag))

/** Obtain a logger for component events; its entries reach the host loggers. */
fun Timber.Forest.componentLogger(tag: String?): Logger2 =
    LoggerRegistry.getLogger(LogTags.componentTag(tag))

/** Obtain a logger for item events using an optional tag. */
fun Timber.Forest.itemLogger(tag: String?): Logger2 =
    LoggerRegistry.getLogger(LogTags.itemTag(tag))
