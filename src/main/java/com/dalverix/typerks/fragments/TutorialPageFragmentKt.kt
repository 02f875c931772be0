package com.dalverix.typerks.fragments

/**
 * Must match the "page" key used in newInstance and onCreate, which use the literal instead of
 * this constant.
 */
private const val ARG_PAGE = "page"
