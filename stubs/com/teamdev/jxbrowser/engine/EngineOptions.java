// Stand-in for com.teamdev.jxbrowser.engine.EngineOptions of a commercial embedded browser engine,
// which no registry serves. The options are kept as given; the stand-in's WebView acts only on the
// rendering mode (none of the others has a WebView counterpart).
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Collects engine settings in a builder whose build call copies the feature set and switch list
 * into unmodifiable snapshots, so later builder calls leave an already built object unchanged; in
 * this stub only the rendering mode can be read back, and the other values are stored but never
 * exposed.
 */
public final class EngineOptions
{
    private final RenderingMode _renderingMode;
    private final String _licenseKey;
    private final Language _language;
    private final Set<ProprietaryFeature> _features;
    private final Path _userDataDir;
    private final List<String> _switches;
    private final boolean _autoplay;
    private final boolean _fileAccessFromFiles;
    private final boolean _webSecurityDisabled;
    private final boolean _sandboxDisabled;
    private final int _remoteDebuggingPort;

    private EngineOptions(Builder builder)
    {
        _renderingMode = builder._renderingMode;
        _licenseKey = builder._licenseKey;
        _language = builder._language;
        _features = Collections.unmodifiableSet(EnumSet.copyOf(builder._features));
        _userDataDir = builder._userDataDir;
        _switches = Collections.unmodifiableList(new ArrayList<>(builder._switches));
        _autoplay = builder._autoplay;
        _fileAccessFromFiles = builder._fileAccessFromFiles;
        _webSecurityDisabled = builder._webSecurityDisabled;
        _sandboxDisabled = builder._sandboxDisabled;
        _remoteDebuggingPort = builder._remoteDebuggingPort;
    }

    public static Builder newBuilder(RenderingMode renderingMode)
    {
        return new Builder(renderingMode);
    }

    public RenderingMode renderingMode()
    {
        return _renderingMode;
    }

    public static final class Builder
    {
        private final RenderingMode _renderingMode;
        private String _licenseKey;
        private Language _language = Language.ENGLISH_US;
        private final Set<ProprietaryFeature> _features = EnumSet.noneOf(ProprietaryFeature.class);
        private Path _userDataDir;
        private final List<String> _switches = new ArrayList<>();
        private boolean _autoplay;
        private boolean _fileAccessFromFiles;
        private boolean _webSecurityDisabled;
        private boolean _sandboxDisabled;
        private int _remoteDebuggingPort;

        private Builder(RenderingMode renderingMode)
        {
            _renderingMode = renderingMode;
        }

        public Builder licenseKey(String licenseKey)
        {
            _licenseKey = licenseKey;
            return this;
        }

        public Builder language(Language language)
        {
            _language = language;
            return this;
        }

        public Builder enableProprietaryFeature(ProprietaryFeature feature)
        {
            _features.add(feature);
            return this;
        }

        public Builder userDataDir(Path dir)
        {
            _userDataDir = dir;
            return this;
        }

        public Builder addSwitch(String engineSwitch)
        {
            _switches.add(engineSwitch);
            return this;
        }

        public Builder enableAutoplay()
        {
            _autoplay = true;
            return this;
        }

        public Builder allowFileAccessFromFiles()
        {
            _fileAccessFromFiles = true;
            return this;
        }

        public Builder disableWebSecurity()
        {
            _webSecurityDisabled = true;
            return this;
        }

        public Builder disableSandbox()
        {
            _sandboxDisabled = true;
            return this;
        }

        public Builder remoteDebuggingPort(int port)
        {
            _remoteDebuggingPort = port;
            return this;
        }

        public EngineOptions build()
        {
            return new EngineOptions(this);
        }
    }
}
