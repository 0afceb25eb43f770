/*
 * Builds a POST request that creates a bulletin under the type's URL path and parses the response
 * into a Bulletin.
 */
package app.bulletin2

import app.imagepicker.LocalImagePickerImage
import request.api.MultipartImageParameter
import request.api.ParsedRequest
import request.api.StringParameter

class BulletinCreateRequest(
    bulletinType: BulletinType,
    categoryId: String,
    ownerId: String?,
    title: String,
    description: String,
    images: List<Any>,
    onSuccess: (Bulletin) -> Unit,
    onFailure: () -> Unit
) : ParsedRequest<Bulletin>(
    path = bulletinType.urlPath,
    method = { post(it) },
    parameters = buildList {
        // Only LocalImagePickerImage entries become multipart parts, and the index counts filtered
        // images only. So [other, local, local] yields image0 and image1.
        images.filterIsInstance<LocalImagePickerImage>().forEachIndexed { i, image -> add(MultipartImageParameter("image$i", image.file)) }
        add(StringParameter("title", title))
        add(StringParameter("description", description))
        add(StringParameter("categoryId", categoryId))
        // ownerId may be null and is passed on unchanged.
        add(StringParameter("ownerId", ownerId))
    },
    parseResponseFunction = Bulletin::parse,
    onSuccess = onSuccess,
    onFailure = { _, _ -> onFailure() }
)
