package app.comic.comment.adapter;

//空View对应的ItemType标记
public class CommentEmptyItem {
}
