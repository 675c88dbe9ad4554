/* Stand-in for the Play review library, which is not served here: the review flow completes at once. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
