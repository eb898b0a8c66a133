// The MRAID bridge of the SDK's creatives: HtmlWrapper adds <script src="mraid.js"> to each creative, which the
// WebView loads from the app's assets (base URL file:///android_asset/). A creative's calls reach the SDK as the
// commands MraidCommand.parse reads ("name?key=value&...") through AndroidMraidInterface.inboundCommand; the SDK
// calls the set and fire functions below with evaluateJavascript (app/mraid/MraidCommand2.kt).
var mraid = (function () {
    var state = 'loading';
    var placementType = '';
    var viewable = false;
    var supported = {};
    var screenSize = { width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var expandProperties = { useCustomClose: false };
    var resizeProperties = {};
    var listeners = {};

    var LogLevelEnum = { DEBUG: 'debug', NONE: 'none' };

    function send(name, params) {
        var query = [];
        for (var key in params) {
            if (params[key] !== undefined && params[key] !== null) {
                query.push(key + '=' + encodeURIComponent(params[key]));
            }
        }
        var command = query.length ? name + '?' + query.join('&') : name;
        if (mraid.logLevel === LogLevelEnum.DEBUG) console.log('mraid: ' + command);
        AndroidMraidInterface.inboundCommand(command);
    }

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) list[i].apply(null, args);
    }

    return {
        LogLevelEnum: LogLevelEnum,
        logLevel: LogLevelEnum.NONE,

        // What a creative reads and listens to
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supported[feature] === true; },
        getScreenSize: function () { return screenSize; },
        getMaxSize: function () { return maxSize; },
        setExpandProperties: function (properties) { expandProperties = properties; },
        setResizeProperties: function (properties) { resizeProperties = properties; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            listeners[event] = listener === undefined ? [] :
                (listeners[event] || []).filter(function (l) { return l !== listener; });
        },

        // What a creative asks of the SDK
        open: function (url) { send('open', { url: url }); },
        close: function () { send('close'); },
        unload: function () { send('unload'); },
        expand: function (url) {
            send('expand', { shouldUseCustomClose: expandProperties.useCustomClose === true, url: url });
        },
        resize: function () {
            var p = resizeProperties;
            send('resize', { width: p.width, height: p.height, offsetX: p.offsetX, offsetY: p.offsetY,
                customClosePosition: p.customClosePosition, allowOffscreen: p.allowOffscreen });
        },
        useCustomClose: function (use) { send('usecustomclose', { shouldUseCustomClose: use === true }); },
        setOrientationProperties: function (p) {
            send('setOrientationProperties', { allowOrientationChange: p.allowOrientationChange, forceOrientation: p.forceOrientation });
        },
        createCalendarEvent: function (event) { send('createCalendarEvent', { eventJSON: JSON.stringify(event) }); },
        playVideo: function (uri) { send('playVideo', { uri: uri }); },
        storePicture: function (uri) { send('storePicture', { uri: uri }); },
        rewardGranted: function () { send('rewardGranted'); },

        // What the SDK tells the creative
        setPlacementType: function (type) { placementType = type; },
        setSupports: function (sms, tel, calendar, storePicture, inlineVideo) {
            supported = { sms: sms, tel: tel, calendar: calendar, storePicture: storePicture, inlineVideo: inlineVideo };
        },
        setScreenSize: function (width, height) { screenSize = { width: width, height: height }; },
        setMaxSize: function (width, height) { maxSize = { width: width, height: height }; },
        fireReadyEvent: function () { fire('ready', []); },
        fireStateChangeEvent: function (newState) { state = newState; fire('stateChange', [newState]); },
        fireViewableChangeEvent: function (isViewable) { viewable = isViewable; fire('viewableChange', [isViewable]); },
        fireSizeChangeEvent: function (width, height) { fire('sizeChange', [width, height]); },
        fireExposureChangeEvent: function (percentage, x, y, width, height, occlusion) {
            fire('exposureChange', [percentage, { x: x, y: y, width: width, height: height }, occlusion]);
        },
        fireAudioVolumeChangeEvent: function (percentage) { fire('audioVolumeChange', [percentage]); }
    };
})();
