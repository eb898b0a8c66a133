package app.logging

import hk.a_2

/** Obtain a logger for collection events using an optional tag. */
fun a_2.a_3.collectionLogger(tag: String?): a_2.b_2 =
    a_2.u(TopicNames.collectionTopic(tag))

/** Obtain a logger for inventory events using an optional tag. */
fun a_2.a_3.inventoryLogger(tag: String? = null): a_2.b_2 =
    a_2.u(TopicNames.inventoryTopic(tag))
