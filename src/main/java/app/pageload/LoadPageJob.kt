package app.pageload

/**
 * Loads the page identified by the request parameters.
 *
 * Parameters:
 *
 *  0: page type, index in [PageType.pages]
 *  1: flag passed on to [PageTask]
 */
internal suspend fun AppHost.loadPage(request: PageRequest): Boolean {
    // Casts throw if the parameters are not a list holding an Int then a Boolean.
    val parameters = request.parameters as List<*>
    val type = PageType.pages[parameters[0] as Int]

    // The task is handed to the runner and not awaited, so true only means it was submitted.
    PageLoader.runner.start(PageTask(applicationContext, type, parameters[1] as Boolean))

    return true
}
