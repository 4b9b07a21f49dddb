package z4

typealias n_2 = java.net.HttpURLConnection
