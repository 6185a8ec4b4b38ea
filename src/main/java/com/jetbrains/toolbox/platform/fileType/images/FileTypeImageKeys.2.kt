package com.jetbrains.toolbox.platform.fileType.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Holds one image key per file type, each built by imageKey with this object as the type argument,
 * so within this object the string passed is the only thing that tells two keys apart. The strings
 * are written out by hand and do not follow the property names in any single pattern: Swift uses
 * "swiftLang", CSharp, FSharp, ObjectiveC, DockerCompose and DockerIgnore use hyphens, while
 * ObjectiveCpp ("objectivecpp") and GitIgnore ("gitignore") do not. Renaming a property therefore
 * leaves its key unchanged, and editing a string changes the key while the property name stays the
 * same. Yaml and Yml, and Make and Makefile, are separate keys with separate strings, not aliases
 * of one another. Kotlin builds every val here together the first time any member of the object is
 * read, so each imageKey call runs once per process and afterwards every caller sees the same
 * instances.
 */
object FileTypeImageKeys {

    /**
     * Image key for an Amper file.
     */
    val Amper: ImageKey = imageKey<FileTypeImageKeys>("amper")

    /**
     * Image key for an assembly file.
     */
    val Asm: ImageKey = imageKey<FileTypeImageKeys>("asm")

    /**
     * Image key for an Active Server Page file.
     */
    val Asp: ImageKey = imageKey<FileTypeImageKeys>("asp")

    /**
     * Image key for an audio file.
     */
    val Audio: ImageKey = imageKey<FileTypeImageKeys>("audio")

    /**
     * Image key for a batch file.
     */
    val Batch: ImageKey = imageKey<FileTypeImageKeys>("batch")

    /**
     * Image key for an Azure Bicep file.
     */
    val Bicep: ImageKey = imageKey<FileTypeImageKeys>("bicep")

    /**
     * Image key for a C file.
     */
    val C: ImageKey = imageKey<FileTypeImageKeys>("c")

    /**
     * Image key for a C# file.
     */
    val CSharp: ImageKey = imageKey<FileTypeImageKeys>("c-sharp")

    /**
     * Image key for a Clojure file.
     */
    val Clojure: ImageKey = imageKey<FileTypeImageKeys>("clojure")

    /**
     * Image key for a CMake file.
     */
    val Cmake: ImageKey = imageKey<FileTypeImageKeys>("cmake")

    /**
     * Image key for a CoffeeScript file.
     */
    val Coffeescript: ImageKey = imageKey<FileTypeImageKeys>("coffeescript")

    /**
     * Image key for a column file.
     */
    val Column: ImageKey = imageKey<FileTypeImageKeys>("column")

    /**
     * Image key for a config file.
     */
    val Config: ImageKey = imageKey<FileTypeImageKeys>("config")

    /**
     * Image key for a C++ file.
     */
    val Cpp: ImageKey = imageKey<FileTypeImageKeys>("cpp")

    /**
     * Image key for a Cascading Style Sheets file.
     */
    val Css: ImageKey = imageKey<FileTypeImageKeys>("css")

    /**
     * Image key for a CSV file.
     */
    val Csv: ImageKey = imageKey<FileTypeImageKeys>("csv")

    /**
     * Image key for a CUDA file.
     */
    val Cuda: ImageKey = imageKey<FileTypeImageKeys>("cuda")

    /**
     * Image key for a D file.
     */
    val D: ImageKey = imageKey<FileTypeImageKeys>("d")

    /**
     * Image key for a Dart file.
     */
    val Dart: ImageKey = imageKey<FileTypeImageKeys>("dart")

    /**
     * Image key for a database file.
     */
    val Database: ImageKey = imageKey<FileTypeImageKeys>("database")

    /**
     * Image key for a diff file.
     */
    val Diff: ImageKey = imageKey<FileTypeImageKeys>("diff")

    /**
     * Image key for a Django file.
     */
    val Django: ImageKey = imageKey<FileTypeImageKeys>("django")

    /**
     * Image key for a Docker file.
     */
    val Docker: ImageKey = imageKey<FileTypeImageKeys>("docker")

    /**
     * Image key for a Docker Compose file.
     */
    val DockerCompose: ImageKey = imageKey<FileTypeImageKeys>("docker-compose")

    /**
     * Image key for a dockerignore file.
     */
    val DockerIgnore: ImageKey = imageKey<FileTypeImageKeys>("docker-ignore")

    /**
     * Image key for an Elixir file.
     */
    val Elixir: ImageKey = imageKey<FileTypeImageKeys>("elixir")

    /**
     * Image key for an Elm file.
     */
    val Elm: ImageKey = imageKey<FileTypeImageKeys>("elm")

    /**
     * Image key for an Erlang file.
     */
    val Erlang: ImageKey = imageKey<FileTypeImageKeys>("erlang")

    /**
     * Image key for an F# file.
     */
    val FSharp: ImageKey = imageKey<FileTypeImageKeys>("f-sharp")

    /**
     * Image key for a FastAPI file.
     */
    val FastApi: ImageKey = imageKey<FileTypeImageKeys>("fastapi")

    /**
     * Image key for a Flask file.
     */
    val Flask: ImageKey = imageKey<FileTypeImageKeys>("flask")

    /**
     * Image key for a font file.
     */
    val Font: ImageKey = imageKey<FileTypeImageKeys>("font")

    /**
     * Image key for a Git file.
     */
    val Git: ImageKey = imageKey<FileTypeImageKeys>("git")

    /**
     * Image key for a GitHub file.
     */
    val GitHub: ImageKey = imageKey<FileTypeImageKeys>("github")

    /**
     * Image key for a GitIgnore file.
     */
    val GitIgnore: ImageKey = imageKey<FileTypeImageKeys>("gitignore")

    /**
     * Image key for a Go file.
     */
    val Go: ImageKey = imageKey<FileTypeImageKeys>("go")

    /**
     * Image key for a Gradle file.
     */
    val Gradle: ImageKey = imageKey<FileTypeImageKeys>("gradle")

    /**
     * Image key for a GraphQL file.
     */
    val GraphQL: ImageKey = imageKey<FileTypeImageKeys>("graphql")

    /**
     * Image key for a Groovy file.
     */
    val Groovy: ImageKey = imageKey<FileTypeImageKeys>("groovy")

    /**
     * Image key for a HackLang file.
     */
    val Hacklang: ImageKey = imageKey<FileTypeImageKeys>("hacklang")

    /**
     * Image key for a Haml file.
     */
    val Haml: ImageKey = imageKey<FileTypeImageKeys>("haml")

    /**
     * Image key for a Handlebars file.
     */
    val Handlebars: ImageKey = imageKey<FileTypeImageKeys>("handlebars")

    /**
     * Image key for a Hashicorp file.
     */
    val Hashicorp: ImageKey = imageKey<FileTypeImageKeys>("hashicorp")

    /**
     * Image key for a Haskell file.
     */
    val Haskell: ImageKey = imageKey<FileTypeImageKeys>("haskell")

    /**
     * Image key for a Haxe file.
     */
    val Haxe: ImageKey = imageKey<FileTypeImageKeys>("haxe")

    /**
     * Image key for a HCL file.
     */
    val Hcl: ImageKey = imageKey<FileTypeImageKeys>("hcl")

    /**
     * Image key for a header file.
     */
    val Header: ImageKey = imageKey<FileTypeImageKeys>("header")

    /**
     * Image key for a HLSL file.
     */
    val Hlsl: ImageKey = imageKey<FileTypeImageKeys>("hlsl")

    /**
     * Image key for an HTML file.
     */
    val Html: ImageKey = imageKey<FileTypeImageKeys>("html")

    /**
     * Image key for an Adobe Illustrator file.
     */
    val Illustrator: ImageKey = imageKey<FileTypeImageKeys>("illustrator")

    /**
     * Image key for an image file.
     */
    val Image: ImageKey = imageKey<FileTypeImageKeys>("image")

    /**
     * Image key for an INI file.
     */
    val Ini: ImageKey = imageKey<FileTypeImageKeys>("ini")

    /**
     * Image key for a Java file.
     */
    val Java: ImageKey = imageKey<FileTypeImageKeys>("java")

    /**
     * Image key for a JavaScript file.
     */
    val JavaScript: ImageKey = imageKey<FileTypeImageKeys>("javascript")

    /**
     * Image key for a Jest file.
     */
    val Jest: ImageKey = imageKey<FileTypeImageKeys>("jest")

    /**
     * Image key for a JSON file.
     */
    val Json: ImageKey = imageKey<FileTypeImageKeys>("json")

    /**
     * Image key for a Java Server Page file.
     */
    val Jsp: ImageKey = imageKey<FileTypeImageKeys>("jsp")

    /**
     * Image key for a Julia file.
     */
    val Julia: ImageKey = imageKey<FileTypeImageKeys>("julia")

    /**
     * Image key for a Kotlin file.
     */
    val Kotlin: ImageKey = imageKey<FileTypeImageKeys>("kotlin")

    /**
     * Image key for a Less file.
     */
    val Less: ImageKey = imageKey<FileTypeImageKeys>("less")

    /**
     * Image key for a license file.
     */
    val License: ImageKey = imageKey<FileTypeImageKeys>("license")

    /**
     * Image key for a log file.
     */
    val Log: ImageKey = imageKey<FileTypeImageKeys>("log")

    /**
     * Image key for a Lua file.
     */
    val Lua: ImageKey = imageKey<FileTypeImageKeys>("lua")

    /**
     * Image key for a make file.
     */
    val Make: ImageKey = imageKey<FileTypeImageKeys>("make")

    /**
     * Image key for a Makefile file.
     */
    val Makefile: ImageKey = imageKey<FileTypeImageKeys>("makefile")

    /**
     * Image key for a Markdown file.
     */
    val Markdown: ImageKey = imageKey<FileTypeImageKeys>("markdown")

    /**
     * Image key for a Maven file.
     */
    val Maven: ImageKey = imageKey<FileTypeImageKeys>("maven")

    /**
     * Image key for a MDX file.
     */
    val Mdx: ImageKey = imageKey<FileTypeImageKeys>("mdx")

    /**
     * Image key for a mocha file.
     */
    val Mocha: ImageKey = imageKey<FileTypeImageKeys>("mocha")

    /**
     * Image key for a Mustache file.
     */
    val Mustache: ImageKey = imageKey<FileTypeImageKeys>("mustache")

    /**
     * Image key for a Node.js file.
     */
    val NodeJS: ImageKey = imageKey<FileTypeImageKeys>("nodejs")

    /**
     * Image key for an Objective-C file.
     */
    val ObjectiveC: ImageKey = imageKey<FileTypeImageKeys>("objective-c")

    /**
     * Image key for an Objective-C++ file.
     */
    val ObjectiveCpp: ImageKey = imageKey<FileTypeImageKeys>("objectivecpp")

    /**
     * Image key for an OCaml file.
     */
    val OCaml: ImageKey = imageKey<FileTypeImageKeys>("ocaml")

    /**
     * Image key for a PDF file.
     */
    val Pdf: ImageKey = imageKey<FileTypeImageKeys>("pdf")

    /**
     * Image key for a Perl file.
     */
    val Perl: ImageKey = imageKey<FileTypeImageKeys>("perl")

    /**
     * Image key for a Photoshop file.
     */
    val Photoshop: ImageKey = imageKey<FileTypeImageKeys>("photoshop")

    /**
     * Image key for a PHP file.
     */
    val Php: ImageKey = imageKey<FileTypeImageKeys>("php")

    /**
     * Image key for a PowerShell file.
     */
    val Powershell: ImageKey = imageKey<FileTypeImageKeys>("powershell")

    /**
     * Image key for a Pug file.
     */
    val Pug: ImageKey = imageKey<FileTypeImageKeys>("pug")

    /**
     * Image key for a Puppet file.
     */
    val Puppet: ImageKey = imageKey<FileTypeImageKeys>("puppet")

    /**
     * Image key for a Python file.
     */
    val Python: ImageKey = imageKey<FileTypeImageKeys>("python")

    /**
     * Image key for an R file.
     */
    val R: ImageKey = imageKey<FileTypeImageKeys>("r")

    /**
     * Image key for a Razor file.
     */
    val Razor: ImageKey = imageKey<FileTypeImageKeys>("razor")

    /**
     * Image key for a React file.
     */
    val React: ImageKey = imageKey<FileTypeImageKeys>("react")

    /**
     * Image key for a ReasonML file.
     */
    val ReasonMl: ImageKey = imageKey<FileTypeImageKeys>("reasonml")

    /**
     * Image key for a Regexp file.
     */
    val Regexp: ImageKey = imageKey<FileTypeImageKeys>("regexp")

    /**
     * Image key for a reStructuredText file.
     */
    val Rst: ImageKey = imageKey<FileTypeImageKeys>("rst")

    /**
     * Image key for a Ruby file.
     */
    val Ruby: ImageKey = imageKey<FileTypeImageKeys>("ruby")

    /**
     * Image key for a Rust file.
     */
    val Rust: ImageKey = imageKey<FileTypeImageKeys>("rust")

    /**
     * Image key for a Sass file.
     */
    val Sass: ImageKey = imageKey<FileTypeImageKeys>("sass")

    /**
     * Image key for a SBT file.
     */
    val Sbt: ImageKey = imageKey<FileTypeImageKeys>("sbt")

    /**
     * Image key for a Scala file.
     */
    val Scala: ImageKey = imageKey<FileTypeImageKeys>("scala")

    /**
     * Image key for a schema file.
     */
    val Schema: ImageKey = imageKey<FileTypeImageKeys>("schema")

    /**
     * Image key for a Scss file.
     */
    val Scss: ImageKey = imageKey<FileTypeImageKeys>("scss")

    /**
     * Image key for a ShaderLab file.
     */
    val ShaderLab: ImageKey = imageKey<FileTypeImageKeys>("shaderlab")

    /**
     * Image key for a shell file.
     */
    val Shell: ImageKey = imageKey<FileTypeImageKeys>("shell")

    /**
     * Image key for a Visual Studio solution file.
     */
    val Sln: ImageKey = imageKey<FileTypeImageKeys>("sln")

    /**
     * Image key for a Smarty file.
     */
    val Smarty: ImageKey = imageKey<FileTypeImageKeys>("smarty")

    /**
     * Image key for a Spring file.
     */
    val Spring: ImageKey = imageKey<FileTypeImageKeys>("spring")

    /**
     * Image key for an SQL file.
     */
    val Sql: ImageKey = imageKey<FileTypeImageKeys>("sql")

    /**
     * Image key for a Stylus file.
     */
    val Stylus: ImageKey = imageKey<FileTypeImageKeys>("stylus")

    /**
     * Image key for a Svelte file.
     */
    val Svelte: ImageKey = imageKey<FileTypeImageKeys>("svelte")

    /**
     * Image key for a Swift file.
     */
    val Swift: ImageKey = imageKey<FileTypeImageKeys>("swiftLang")

    /**
     * Image key for a table file.
     */
    val Table: ImageKey = imageKey<FileTypeImageKeys>("table")

    /**
     * Image key for a Terraform file.
     */
    val Terraform: ImageKey = imageKey<FileTypeImageKeys>("terraform")

    /**
     * Image key for a TeX file.
     */
    val Tex: ImageKey = imageKey<FileTypeImageKeys>("tex")

    /**
     * Image key for a plain-text file.
     */
    val Text: ImageKey = imageKey<FileTypeImageKeys>("text")

    /**
     * Image key for a TOML file.
     */
    val Toml: ImageKey = imageKey<FileTypeImageKeys>("toml")

    /**
     * Image key for a Twig file.
     */
    val Twig: ImageKey = imageKey<FileTypeImageKeys>("twig")

    /**
     * Image key for a TypeScript file.
     */
    val TypeScript: ImageKey = imageKey<FileTypeImageKeys>("typescript")

    /**
     * Image key for a video file.
     */
    val Video: ImageKey = imageKey<FileTypeImageKeys>("video")

    /**
     * Image key for a view file.
     */
    val View: ImageKey = imageKey<FileTypeImageKeys>("view")

    /**
     * Image key for a Vim file.
     */
    val Vim: ImageKey = imageKey<FileTypeImageKeys>("vim")

    /**
     * Image key for a Vue file.
     */
    val Vue: ImageKey = imageKey<FileTypeImageKeys>("vue")

    /**
     * Image key for a WebAssembly file.
     */
    val Wasm: ImageKey = imageKey<FileTypeImageKeys>("wasm")

    /**
     * Image key for a Webpack file.
     */
    val Webpack: ImageKey = imageKey<FileTypeImageKeys>("webpack")

    /**
     * Image key for an XML file.
     */
    val Xml: ImageKey = imageKey<FileTypeImageKeys>("xml")

    /**
     * Image key for a YAML file.
     */
    val Yaml: ImageKey = imageKey<FileTypeImageKeys>("yaml")

    /**
     * Image key for a Yarn file.
     */
    val Yarn: ImageKey = imageKey<FileTypeImageKeys>("yarn")

    /**
     * Image key for a YML file.
     */
    val Yml: ImageKey = imageKey<FileTypeImageKeys>("yml")

    /**
     * Image key for a Zig file.
     */
    val Zig: ImageKey = imageKey<FileTypeImageKeys>("zig")

    /**
     * Image key for a zip file.
     */
    val Zip: ImageKey = imageKey<FileTypeImageKeys>("zip")
}
