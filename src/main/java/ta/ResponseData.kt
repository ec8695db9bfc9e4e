package ta

/**
 * File details reply with code 2: the album's URL.
 */
class ResponseData(val album_url: String?)
