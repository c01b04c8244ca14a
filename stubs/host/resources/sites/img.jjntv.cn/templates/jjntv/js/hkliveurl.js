var sourceurl = "";
function hkliveurl(newsid) {
    if (newsid==361) {
        sourceurl="http://stream.jjntv.cn/live/xwzh/index.m3u8";
    } else if (newsid==362) {
        sourceurl="http://stream.jjntv.cn/live/jjgg/index.m3u8";
    }
    return sourceurl;
}
